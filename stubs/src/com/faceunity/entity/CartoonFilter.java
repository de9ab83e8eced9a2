/*
 * Stand-in for the effects SDK's CartoonFilter entity: one cartoon style (the number the renderer
 * is told), its icon and vip level (above 0 = pro item).
 */
package com.faceunity.entity;

public class CartoonFilter {
    private final int style;
    private final int iconId;
    private final int vipLevel;

    public CartoonFilter(int style, int iconId, int vipLevel) {
        this.style = style;
        this.iconId = iconId;
        this.vipLevel = vipLevel;
    }

    public int getStyle() {
        return style;
    }

    public int getIconId() {
        return iconId;
    }

    public int getVipLevel() {
        return vipLevel;
    }
}
