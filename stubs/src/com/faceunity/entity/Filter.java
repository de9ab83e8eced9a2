/*
 * Stand-in for the effects SDK's Filter entity: one style filter with its name (what the renderer
 * is told), icon and label string id.
 */
package com.faceunity.entity;

public class Filter {
    private final String name;
    private final int iconId;
    private final int nameId;

    public Filter(String name, int iconId, int nameId) {
        this.name = name;
        this.iconId = iconId;
        this.nameId = nameId;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public int getNameId() {
        return nameId;
    }
}
