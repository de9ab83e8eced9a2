/*
 * Callbacks of the camera renderers, all on the GL thread: the surface's life, each preview frame
 * (NV21 bytes with the camera's external texture, its size and the matrices it is drawn with; the
 * returned 2D texture is what gets drawn) and every camera (re)opening with its facing and sensor
 * orientation.
 */
package com.bridavia.arcamera.renderer;

public interface OnRendererStatusListener {

    void onSurfaceCreated();

    void onSurfaceChanged(int viewWidth, int viewHeight);

    int onDrawFrame(byte[] cameraNV21Byte, int cameraTextureId, int cameraWidth, int cameraHeight,
                    float[] mvpMatrix, float[] texMatrix, long timeStamp);

    void onSurfaceDestroy();

    void onCameraChanged(int cameraFacing, int cameraOrientation);
}
