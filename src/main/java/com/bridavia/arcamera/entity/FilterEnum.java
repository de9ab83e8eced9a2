/*
 * Lists the style filters of the filter panel, led by the "origin" entry (no filter). Each
 * constant holds one Filter, so the same filter is the same object in every list (the panel finds
 * the chosen one with indexOf).
 */
package com.bridavia.arcamera.entity;

import com.bridavia.arcamera.R;
import com.faceunity.entity.Filter;

import java.util.ArrayList;
import java.util.List;

public enum FilterEnum {
    origin("origin", R.drawable.icon_yuantu, R.string.origin),
    whiten("whiten", R.drawable.icon_meibai, R.string.beauty_box_color_level),
    rosy("rosy", R.drawable.icon_hongrun, R.string.beauty_box_red_level),
    crisp("crisp", R.drawable.icon_ruihua, R.string.beauty_box_sharpen),
    soft("soft", R.drawable.icon_mopi, R.string.beauty_box_heavy_blur_fine),
    ;

    private final Filter filter;

    FilterEnum(String name, int iconId, int nameId) {
        filter = new Filter(name, iconId, nameId);
    }

    public Filter filter() {
        return filter;
    }

    public static List<Filter> getFiltersByFilterType() {
        List<Filter> filters = new ArrayList<>();
        for (FilterEnum e : values()) {
            filters.add(e.filter);
        }
        return filters;
    }
}
