/*
 * Global mutable switches read at runtime; every flag starts false until code assigns it, and the
 * recording limit defaults to 30000, that is 30 seconds.
 */
package com.bridavia.arcamera.ui;

/**
 * @Description: 是否从外部文件加载对应资源的开关
 */
public final class SwitchConfig {

    public static boolean ENABLE_LOAD_EXTERNAL_FILE_TO_BODY;
    public static boolean ENABLE_LOAD_EXTERNAL_FILE_TO_EFFECT;

    public static boolean ENABLE_LOAD_EXTERNAL_FILE_TO_MAKEUP;
    public static boolean ENABLE_LOAD_EXTERNAL_FILE_TO_LIGHT_MAKEUP;
    public static boolean ENABLE_LOAD_EXTERNAL_FILE_TO_HAIR;

    /**
     * 设置录制时间，单位ms
     *
     */
    public static int VIDEO_RECORD_DURATION = 30000;

}
