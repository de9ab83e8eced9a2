/*
 * Holds the chosen style filter with each filter's strength, and the level of every beauty item
 * by its BeautyEnum bundle name. Skin items and most shape items run 0..1; the seven centred shape
 * items (chin, mouth, forehead, philtrum, eye space, eye rotate, long nose) run -0.5..0.5, 0 being
 * no change. An item never set, or recovered, has its default level. Levels reach the renderer
 * only through the OnFUControlListener calls below.
 */
package com.bridavia.arcamera.entity;

import com.faceunity.FURenderer;
import com.faceunity.OnFUControlListener;
import com.faceunity.entity.Filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeautyParameterModel {
    public static Filter sFilter = FilterEnum.origin.filter();
    /**
     * Keyed "FilterLevel_" + filter name; the filter panel stores 0.4 on a filter's first use.
     */
    public static Map<String, Float> sFilterLevel = new HashMap<>();

    /**
     * Default levels that are not 0: light skin smoothing, whitening, rosiness and sharpening.
     */
    private static final Map<String, Float> sDefaults = new HashMap<>();
    private static final Map<String, Float> sValues = new HashMap<>();

    static {
        sDefaults.put(BeautyEnum.BeautySkin_blur_level.getName(), 0.7f);
        sDefaults.put(BeautyEnum.BeautySkin_color_level.getName(), 0.3f);
        sDefaults.put(BeautyEnum.BeautySkin_red_level.getName(), 0.3f);
        sDefaults.put(BeautyEnum.BeautySkin_sharpen.getName(), 0.2f);
    }

    public static float getValue(String name) {
        Float value = sValues.get(name);
        return value != null ? value : defValue(name);
    }

    public static void setValue(String name, float value) {
        sValues.put(name, value);
    }

    /**
     * Sends the item's current level to the listener; nothing happens without a listener.
     */
    public static void onChangeFaceBeautyLevel(String name, OnFUControlListener listener) {
        if (listener != null) {
            listener.onBeautyLevelSelected(name, getValue(name));
        }
    }

    public static void recoverFaceShapeToDefValue() {
        for (BeautyBean bean : items(BeautyEnum.getBeautyShapeBeans())) {
            sValues.remove(bean.getName());
        }
    }

    public static void recoverFaceSkinToDefValue() {
        for (BeautyBean bean : items(BeautyEnum.getBeautySkinBeans())) {
            sValues.remove(bean.getName());
        }
    }

    public static void recoverChangeFaceShapeLevel(OnFUControlListener listener) {
        for (BeautyBean bean : items(BeautyEnum.getBeautyShapeBeans())) {
            onChangeFaceBeautyLevel(bean.getName(), listener);
        }
    }

    public static void recoverChangeFaceSkinLevel(OnFUControlListener listener) {
        for (BeautyBean bean : items(BeautyEnum.getBeautySkinBeans())) {
            onChangeFaceBeautyLevel(bean.getName(), listener);
        }
    }

    /**
     * Gives this renderer every shape and skin item at its default level, leaving the stored levels
     * as they are, so a screen that shoots the plain face does not take the user's face changes.
     */
    public static void tempRecoverChangeFace(FURenderer renderer) {
        for (BeautyBean bean : items(BeautyEnum.getBeautyShapeBeans())) {
            renderer.onBeautyLevelSelected(bean.getName(), defValue(bean.getName()));
        }
        for (BeautyBean bean : items(BeautyEnum.getBeautySkinBeans())) {
            renderer.onBeautyLevelSelected(bean.getName(), defValue(bean.getName()));
        }
    }

    private static float defValue(String name) {
        Float value = sDefaults.get(name);
        return value != null ? value : 0f;
    }

    /**
     * The group's items without the leading "none" entry.
     */
    private static List<BeautyBean> items(List<BeautyBean> beans) {
        return beans.subList(1, beans.size());
    }
}
