/*
 * Lists each beauty adjustment with its bundle name, icon pair, label string id, vip level and a
 * type code that marks it as the "none" entry, a shape item or a skin item. Callers get a fresh
 * list of BeautyBean objects for one group, always led by the none entry. Callers can also look up
 * a constant by its bundle name.
 */
package com.bridavia.arcamera.entity;

import com.bridavia.arcamera.R;

import java.util.ArrayList;

public enum BeautyEnum {

    /**
     * Type -1 matches neither group filter, so both list builders add this entry themselves at
     * index 0.
     */
    BeautyNone("none_beauty", R.drawable.icon_yuantu, R.drawable.icon_yuantu_open, R.string.origin, 0, -1),

    /**
     * Shape items use type 0. They appear in lists in the order declared here, because values()
     * returns constants in declaration order.
     */
    BeautyShape_lower_jaw("lower_jaw", R.drawable.icon_shouxiahe, R.drawable.icon_shouxiahe_pressed, R.string.beauty_box_lower_jaw, 0, 0),
    BeautyShape_cheekbones("cheekbones", R.drawable.icon_shouquangu, R.drawable.icon_shouquangu_pressed, R.string.beauty_box_cheekbones, 0, 0),
    BeautyShape_cheek_thinning("cheek_thinning", R.drawable.icon_shoulian, R.drawable.icon_shoulian_pressed, R.string.beauty_box_cheek_thinning, 0, 0),
    BeautyShape_cheek_narrow("cheek_narrow", R.drawable.zhailian, R.drawable.zhailian_pressed, R.string.beauty_box_cheek_narrow, 0, 0),
    BeautyShape_cheek_small("cheek_small", R.drawable.icon_xiaolian, R.drawable.icon_xiaolian_pressed, R.string.beauty_box_cheek_small, 0, 0),
    BeautyShape_cheek_v("cheek_v", R.drawable.icon_vlian, R.drawable.icon_vlian_pressed, R.string.beauty_box_cheek_v, 0, 0),
    BeautyShape_eye_enlarge("eye_enlarge", R.drawable.icon_dayan, R.drawable.icon_dayan_pressed, R.string.beauty_box_eye_enlarge, 0, 0),
    BeautyShape_intensity_chin("intensity_chin", R.drawable.icon_xiaba, R.drawable.icon_xiaba_pressed, R.string.beauty_box_intensity_chin, 0, 0),
    BeautyShape_intensity_forehead("intensity_forehead", R.drawable.icon_etou, R.drawable.icon_etou_pressed, R.string.beauty_box_intensity_forehead, 0, 0),
    BeautyShape_intensity_nose("intensity_nose", R.drawable.icon_shoubi, R.drawable.icon_shoubi_pressed, R.string.beauty_box_intensity_nose, 0, 0),
    BeautyShape_intensity_mouth("intensity_mouth", R.drawable.icon_zuixing, R.drawable.icon_zuixing_pressed, R.string.beauty_box_intensity_mouth, 0, 0),
    BeautyShape_canthus("canthus", R.drawable.icon_kaiyanjiao, R.drawable.icon_kaiyanjiao_pressed, R.string.beauty_micro_canthus, 0, 0),
    BeautyShape_eye_space("eye_space", R.drawable.icon_yanju, R.drawable.icon_yanju_pressed, R.string.beauty_micro_eye_space, 0, 0),
    BeautyShape_eye_rotate("eye_rotate", R.drawable.icon_yanjiaodu, R.drawable.icon_yanjiaodu_pressed, R.string.beauty_micro_eye_rotate, 0, 0),
    BeautyShape_long_nose("long_nose", R.drawable.icon_changbi, R.drawable.icon_changbi_pressed, R.string.beauty_micro_long_nose, 0, 0),
    BeautyShape_philtrum("philtrum", R.drawable.icon_suorenzhong, R.drawable.icon_suorenzhong_pressed, R.string.beauty_micro_philtrum, 0, 0),
    BeautyShape_smile("smile", R.drawable.icon_zuijiaoweixiao, R.drawable.icon_zuijiaoweixiao_pressed, R.string.beauty_micro_smile, 0, 0),

    /**
     * Skin items use type 1. Reordering these lines reorders the skin list.
     */
    BeautySkin_blur_level("blur_level", R.drawable.icon_mopi, R.drawable.icon_mopi_pressed, R.string.beauty_box_heavy_blur_fine, 0, 1),
    BeautySkin_color_level("color_level", R.drawable.icon_meibai, R.drawable.icon_meibai_pressed, R.string.beauty_box_color_level, 0, 1),
    BeautySkin_red_level("red_level", R.drawable.icon_hongrun, R.drawable.icon_hongrun_pressed, R.string.beauty_box_red_level, 0, 1),
    BeautySkin_sharpen("sharpen", R.drawable.icon_ruihua, R.drawable.icon_ruihua_pressed, R.string.beauty_box_sharpen, 0, 1),
    BeautySkin_pouch("pouch", R.drawable.icon_quheiyanquan, R.drawable.icon_quheiyanquan_pressed, R.string.beauty_micro_pouch, 0, 1),
    BeautySkin_nasolabial("nasolabial", R.drawable.icon_qufalingwen, R.drawable.icon_qufalingwen_pressed, R.string.beauty_micro_nasolabial, 0, 1),
    BeautySkin_eye_bright("eye_bright", R.drawable.icon_liangyan, R.drawable.icon_liangyan_pressed, R.string.beauty_box_eye_bright, 0, 1),
    BeautySkin_tooth_whiten("tooth_whiten", R.drawable.icon_meiya, R.drawable.icon_meiya_pressed, R.string.beauty_box_tooth_whiten, 0, 1),
    ;

    /**
     * Set once in the constructor and never changed by this enum's code.
     */
    private String bundleName;
    private int iconId;
    private int iconSelectedId;
    private int vipLevel;
    private int nameId;
    // -1: no beauty, 0: shape, 1: skin
    private int type;

    /**
     * The arguments take the name id before the vip level, which is not the field order. Every
     * constant passes vipLevel 0.
     */
    BeautyEnum(String bundleName, int iconId, int iconSelectedId, int nameId, int vipLevel, int type) {
        this.bundleName = bundleName;
        this.iconId = iconId;
        this.iconSelectedId = iconSelectedId;
        this.vipLevel = vipLevel;
        this.nameId = nameId;
        this.type = type;
    }

    public String getName() {
        return bundleName;
    }

    /**
     * Builds a new bean on every call, so changing a returned bean never affects another list or
     * the constant.
     */
    private BeautyBean beautyBean() {
        return new BeautyBean(bundleName, iconId, iconSelectedId, nameId, vipLevel);
    }

    /**
     * Returns the none entry followed by the eight type 1 constants in declaration order, nine
     * beans in all. Each call builds a new list.
     */
    public static ArrayList<BeautyBean> getBeautySkinBeans() {
        BeautyEnum[] bes = BeautyEnum.values();
        ArrayList<BeautyBean> list = new ArrayList<>();
        list.add(BeautyNone.beautyBean());
        for (BeautyEnum be : bes) {
            if (be.type == 1) {
                list.add(be.beautyBean());
            }
        }
        return list;
    }

    /**
     * Returns the none entry followed by the seventeen type 0 constants, from lower_jaw to smile,
     * eighteen beans in all.
     */
    public static ArrayList<BeautyBean> getBeautyShapeBeans() {
        BeautyEnum[] bes = BeautyEnum.values();
        ArrayList<BeautyBean> list = new ArrayList<>();
        list.add(BeautyNone.beautyBean());
        for (BeautyEnum be : bes) {
            if (be.type == 0) {
                list.add(be.beautyBean());
            }
        }
        return list;
    }


    /**
     * Scans every constant, including the none and skin entries. For example, "sharpen" returns
     * BeautySkin_sharpen. The result is null when no bundle name matches, and also for a null
     * argument, since String.equals(null) is false.
     */
    public static BeautyEnum getBeautyShapeEnumByName(String name) {
        BeautyEnum[] bes = BeautyEnum.values();

        for (BeautyEnum be : bes) {
            if (be.bundleName.equals(name)) {
                return be;
            }
        }
        return null;
    }


}
