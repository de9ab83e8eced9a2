/*
 * Lists the AR sticker effects (Effect type 1) of the sticker panel's AR grid, led by the "none"
 * entry that clears the effect. Items with a vip level above 0 are pro items.
 */
package com.bridavia.arcamera.entity;

import com.bridavia.arcamera.R;
import com.faceunity.entity.Effect;

import java.util.ArrayList;
import java.util.List;

public enum ARStickerEnum {
    StickerNone("none", R.drawable.icon_yuantu, 0),
    Sticker_smile("sticker_smile", R.drawable.icon_zuijiaoweixiao, 0),
    Sticker_bright_eyes("sticker_bright_eyes", R.drawable.icon_liangyan, 0),
    Sticker_white_teeth("sticker_white_teeth", R.drawable.icon_meiya, 2),
    Sticker_lips("sticker_lips", R.drawable.icon_zuixing, 2),
    ;

    private static final int TYPE_STICKER = 1;
    private final Effect effect;

    ARStickerEnum(String bundleName, int iconId, int vipLevel) {
        effect = new Effect(bundleName, iconId, TYPE_STICKER, vipLevel);
    }

    public static List<Effect> getEffects() {
        List<Effect> effects = new ArrayList<>();
        for (ARStickerEnum e : values()) {
            effects.add(e.effect);
        }
        return effects;
    }
}
