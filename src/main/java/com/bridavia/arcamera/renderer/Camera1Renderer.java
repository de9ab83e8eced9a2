/*
 * BaseCameraRenderer on android.hardware.Camera (API 1): opens the first camera of the wanted
 * facing, takes its supported preview size nearest the asked one (1280 x 720 unless given), NV21
 * frames through three callback buffers, continuous focus where the camera has it; exposure moves
 * over the camera's compensation range and a tap sets focus and metering areas. Camera calls come
 * from the GL thread and the UI thread, so they hold this object's lock.
 */
package com.bridavia.arcamera.renderer;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.bridavia.arcamera.utils.CameraUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Runs an API 1 camera preview for the base renderer and answers the UI's exposure and focus
 * requests. openCamera picks a camera, sets it up and starts the preview into the inherited
 * mSurfaceTexture. From then on onPreviewFrame puts each frame's bytes into mCameraNV21Byte and
 * asks the view to redraw. closeCamera undoes this, and it is also the cleanup step when opening
 * fails. Every method that uses mCamera holds the lock, so a close can't interleave with a frame,
 * exposure or focus call.
 */
public class Camera1Renderer extends BaseCameraRenderer implements Camera.PreviewCallback {
    private static final String TAG = "Camera1Renderer";
    private static final int PREVIEW_BUFFER_COUNT = 3;
    private Camera mCamera;

    public Camera1Renderer(Activity activity, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        this(1280, 720, activity, glSurfaceView, listener);
    }

    public Camera1Renderer(int width, int height, Activity activity, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        super(width, height, glSurfaceView, listener);
    }

    @Override
    protected synchronized boolean openCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // The cameraId < 0 test ends the loop at the first match, so the lowest id with that
        // facing wins.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            Log.e(TAG, "No camera facing " + facing);
            return false;
        }
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            // Starts from the first size and keeps a later one only when it is strictly nearer.
            // For a 1280 x 720 request, 1280 x 960 (distance 240) beats 1920 x 1080 (distance
            // 1000), and on a tie the earlier size stays.
            Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
            for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
                if (distance(s) < distance(size)) {
                    size = s;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(parameters);
            mCameraWidth = size.width;
            mCameraHeight = size.height;
            mCameraOrientation = CameraUtils.getCameraOrientation(facing);
            // NV21 uses 12 bits per pixel, so a 1280 x 720 preview needs 1280 * 720 * 12 / 8 =
            // 1382400 bytes per buffer.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                mCamera.addCallbackBuffer(new byte[bufferSize]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            // Typically no permission yet, or the camera is held by another app.
            Log.e(TAG, "Cannot open camera " + cameraId, e);
            // Releases the camera if it was opened before the failure, and clears any held frame
            // so nothing stale is drawn.
            closeCamera();
            return false;
        }
    }

    /**
     * Sum of the width and height gaps to the requested size, so one large gap and two smaller
     * ones can weigh the same.
     */
    private int distance(Camera.Size size) {
        return Math.abs(size.width - mRequestWidth) + Math.abs(size.height - mRequestHeight);
    }

    @Override
    protected synchronized void closeCamera() {
        // Cleared even when no camera is open, so a draw after closing never sees old bytes.
        mCameraNV21Byte = null;
        if (mCamera == null) {
            return;
        }
        // Unhooking the callback before stopping and releasing keeps frames from reaching this
        // object for a released camera.
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            // A frame still queued from a camera closed since is dropped.
            if (camera != mCamera || data == null) {
                return;
            }
            mCameraNV21Byte = data;
            // The buffers are refilled in turn, so this one is overwritten two frames later.
            camera.addCallbackBuffer(data);
        }
        // Asked outside the lock, so the GL thread is not kept waiting on it.
        mGlSurfaceView.requestRender();
    }

    @Override
    public synchronized void setExposureCompensation(float value) {
        // The value is a 0..1 fraction of the camera's range and is kept even with no camera open.
        // With min -12 and max 12, a value of 0.75 gives round(-12 + 24 * 0.75) = 6.
        mExposureCompensation = value;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        parameters.setExposureCompensation(Math.round(min + (max - min) * value));
        mCamera.setParameters(parameters);
    }

    @Override
    public synchronized float getExposureCompensation() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            int min = parameters.getMinExposureCompensation();
            int max = parameters.getMaxExposureCompensation();
            // A camera without compensation reports min = max = 0; this check avoids dividing by
            // zero and returns the last stored value instead. A reading of 6 on -12..12 gives (6 +
            // 12) / 24 = 0.75.
            if (max > min) {
                mExposureCompensation = (float) (parameters.getExposureCompensation() - min) / (max - min);
            }
        }
        return mExposureCompensation;
    }

    @Override
    public synchronized void handleFocus(float rawX, float rawY, int areaSize) {
        if (mCamera == null || mGlSurfaceView.getWidth() == 0 || mGlSurfaceView.getHeight() == 0) {
            return;
        }
        int[] location = new int[2];
        mGlSurfaceView.getLocationOnScreen(location);
        float[] point = mapViewToCamera(rawX - location[0], rawY - location[1]);
        // Camera areas span -1000..1000 over the sensor frame.
        int x = Math.round(point[0] * 2000 - 1000);
        int y = Math.round(point[1] * 2000 - 1000);
        // The half side scales the pixel size to the view width. For example, 200 * 1000 / 1080 =
        // 185 with integer division. The floor of 1 keeps the rectangle from being empty.
        int half = Math.max(1, areaSize * 1000 / mGlSurfaceView.getWidth());
        // Clamping shrinks areas near an edge rather than moving them: x = -900 with half 185
        // gives a left edge of -1000 and a right edge of -715.
        Rect rect = new Rect(clamp(x - half), clamp(y - half), clamp(x + half), clamp(y + half));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // Areas are set only where the camera reports support, so cameras without them still
            // get the cancel and parameter update below.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            // Continuous focus follows the new areas by itself; auto focus needs a new run.
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
                mCamera.autoFocus(null);
            }
        } catch (RuntimeException e) {
            // Parameter or focus failures are only logged, and the preview goes on with its
            // previous areas.
            Log.e(TAG, "Cannot focus at " + rect, e);
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
