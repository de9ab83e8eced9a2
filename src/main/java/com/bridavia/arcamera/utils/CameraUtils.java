/*
 * Camera queries through the android.hardware.Camera API.
 */
package com.bridavia.arcamera.utils;

import android.hardware.Camera;

public class CameraUtils {
    /**
     * The sensor orientation (0, 90, 180 or 270) of the first camera with the given facing;
     * 0 (no rotation) when the device has no such camera.
     */
    public static int getCameraOrientation(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return info.orientation;
            }
        }
        return 0;
    }
}
