/*
 * Lists the avatar effects (Effect type 7) of the sticker panel's avatar grid, led by the "none"
 * entry that clears the effect. Items with a vip level above 0 are pro items.
 */
package com.bridavia.arcamera.entity;

import com.bridavia.arcamera.R;
import com.faceunity.entity.Effect;

import java.util.ArrayList;
import java.util.List;

public enum AvatarEnum {
    AvatarNone("none", R.drawable.icon_yuantu, 0),
    Avatar_round_face("avatar_round_face", R.drawable.icon_xiaolian, 0),
    Avatar_v_face("avatar_v_face", R.drawable.icon_vlian, 0),
    Avatar_big_eyes("avatar_big_eyes", R.drawable.icon_dayan, 2),
    Avatar_long_nose("avatar_long_nose", R.drawable.icon_changbi, 2),
    ;

    private static final int TYPE_AVATAR = 7;
    private final Effect effect;

    AvatarEnum(String bundleName, int iconId, int vipLevel) {
        effect = new Effect(bundleName, iconId, TYPE_AVATAR, vipLevel);
    }

    public static List<Effect> getEffects() {
        List<Effect> effects = new ArrayList<>();
        for (AvatarEnum e : values()) {
            effects.add(e.effect);
        }
        return effects;
    }
}
