/*
 * Lists the cartoon styles of the filter panel's cartoon grid, led by style 0, no cartoon filter.
 * Items with a vip level above 0 are pro items.
 */
package com.bridavia.arcamera.entity;

import com.bridavia.arcamera.R;
import com.faceunity.entity.CartoonFilter;

import java.util.ArrayList;
import java.util.List;

public enum CartoonFilterEnum {
    CartoonNone(0, R.drawable.icon_yuantu, 0),
    Cartoon_sketch(1, R.drawable.bg_1, 0),
    Cartoon_comic(2, R.drawable.bg_2, 2),
    Cartoon_anime(3, R.drawable.bg_3, 2),
    ;

    private final CartoonFilter cartoonFilter;

    CartoonFilterEnum(int style, int iconId, int vipLevel) {
        cartoonFilter = new CartoonFilter(style, iconId, vipLevel);
    }

    public static List<CartoonFilter> getAllCartoonFilters() {
        List<CartoonFilter> filters = new ArrayList<>();
        for (CartoonFilterEnum e : values()) {
            filters.add(e.cartoonFilter);
        }
        return filters;
    }
}
