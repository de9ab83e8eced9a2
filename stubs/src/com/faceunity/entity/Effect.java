/*
 * Stand-in for the effects SDK's Effect entity: one selectable effect (avatar or AR sticker) with
 * its bundle name, icon, type (7 = avatar) and vip level (above 0 = pro item).
 */
package com.faceunity.entity;

public class Effect {
    private final String bundleName;
    private final int iconId;
    private final int type;
    private final int vipLevel;

    public Effect(String bundleName, int iconId, int type, int vipLevel) {
        this.bundleName = bundleName;
        this.iconId = iconId;
        this.type = type;
        this.vipLevel = vipLevel;
    }

    public String getBundleName() {
        return bundleName;
    }

    public int getIconId() {
        return iconId;
    }

    public int getType() {
        return type;
    }

    public int getVipLevel() {
        return vipLevel;
    }
}
