/*
 * Holds one beauty option's name, icon and label resource ids, and vip level as a mutable object.
 * Equality and hashing use only the name, so two beans with the same name match even when their
 * other fields differ.
 */
package com.bridavia.arcamera.entity;

import java.util.Objects;

public class BeautyBean {

    private String name;
    private int iconId;
    private int iconSelectedId;
    private int nameId;
    private int vipLevel = 0;


    /**
     * Leaves both icon ids, the name id and vipLevel at their defaults, so a bean made through
     * create carries only a name.
     */
    private BeautyBean(String name) {
        this.name = name;
    }

    public BeautyBean(String name, int iconId, int iconSelectedId, int nameId, int vipLevel) {
        this.name = name;
        this.iconId = iconId;
        this.iconSelectedId = iconSelectedId;
        this.nameId = nameId;
        this.vipLevel = vipLevel;
    }

    public int getIconSelectedId() {
        return iconSelectedId;
    }

    public void setIconSelectedId(int iconSelectedId) {
        this.iconSelectedId = iconSelectedId;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public static BeautyBean create(String name) {
        return new BeautyBean(name);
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


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BeautyBean beautyBean = (BeautyBean) o;
        return Objects.equals(name, beautyBean.name);
    }


    @Override
    public int hashCode() {
        // Stays consistent with equals: a null name hashes to 0, and Objects.equals treats two
        // null names as equal.
        return name != null ? name.hashCode() : 0;
    }
}
