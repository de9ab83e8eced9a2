/*
 * Camera preview renderer for a GLSurfaceView (OpenGL ES 2). The camera streams into an external
 * texture through a SurfaceTexture, and its NV21 preview frames arrive in callback buffers; each
 * draw hands both to the listener and draws the 2D texture the listener returns. The texture
 * matrix turns the frame upright from the sensor orientation (mirrored for the front camera), the
 * mvp scales it to cover the view and crops what sticks out. The camera itself (open, preview,
 * exposure, focus) is the subclass's part: it is opened on the GL thread once the texture exists,
 * and closed in onPause. The scale class is the camera screens' shared view shape: 0 the default
 * (4:3, GIF square), 1 16:9, 2 full screen.
 */
package com.bridavia.arcamera.renderer;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.core.GlUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseCameraRenderer implements GLSurfaceView.Renderer {
    private static volatile int sCameraScaleClass = 0;

    protected final GLSurfaceView mGlSurfaceView;
    protected final OnRendererStatusListener mListener;
    /**
     * The preview size asked for (landscape, as the sensor delivers it); the camera's nearest
     * supported size becomes mCameraWidth x mCameraHeight.
     */
    protected final int mRequestWidth;
    protected final int mRequestHeight;
    protected volatile int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    protected volatile int mCameraOrientation;
    protected volatile int mCameraWidth;
    protected volatile int mCameraHeight;
    /**
     * The latest preview frame; null until the opened camera delivers one.
     */
    protected volatile byte[] mCameraNV21Byte;
    /**
     * Exposure as a fraction of the camera's range, 0.5 being its middle.
     */
    protected float mExposureCompensation = 0.5f;
    protected volatile SurfaceTexture mSurfaceTexture;
    private int mCameraTextureId;
    private ProgramTexture2d mProgram2d;
    private volatile float[] mTexMatrix = GlUtil.IDENTITY_MATRIX.clone();
    private volatile float[] mMvpMatrix = GlUtil.IDENTITY_MATRIX.clone();
    private int mViewWidth;
    private int mViewHeight;

    protected BaseCameraRenderer(int width, int height, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        mRequestWidth = width;
        mRequestHeight = height;
        mGlSurfaceView = glSurfaceView;
        mListener = listener;
    }

    public static void setCameraScaleClass(int scaleClass) {
        sCameraScaleClass = scaleClass;
    }

    public static int getCameraScaleClass() {
        return sCameraScaleClass;
    }

    /**
     * Opens the camera with the given facing, sets mCameraWidth, mCameraHeight and
     * mCameraOrientation and starts its preview into mSurfaceTexture; false when it cannot.
     */
    protected abstract boolean openCamera(int facing);

    protected abstract void closeCamera();

    /**
     * progress / 100 of the seek bar: 0 the camera's lowest exposure index, 1 its highest.
     */
    public abstract void setExposureCompensation(float value);

    public abstract float getExposureCompensation();

    /**
     * Focuses and meters on a square of areaSize pixels around the screen point (raw coordinates).
     */
    public abstract void handleFocus(float rawX, float rawY, int areaSize);

    public void onResume() {
        // The surface comes back with a new GL context, and onSurfaceCreated opens the camera.
        mGlSurfaceView.onResume();
    }

    public void onPause() {
        closeCamera();
        // Queued events run before the GL thread pauses and lets go of its context.
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                destroyGl();
            }
        });
        mGlSurfaceView.onPause();
    }

    public void switchCamera() {
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                if (mSurfaceTexture != null) {
                    startCamera();
                }
            }
        });
    }

    public void setCameraFacing(int cameraFacing) {
        if (cameraFacing == mCameraFacing) {
            return;
        }
        if (mSurfaceTexture == null) {
            // Nothing open yet: the first onSurfaceCreated opens this one.
            mCameraFacing = cameraFacing;
        } else {
            switchCamera();
        }
    }

    public int getCameraWidth() {
        return mCameraWidth;
    }

    public int getCameraHeight() {
        return mCameraHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram2d = new ProgramTexture2d();
        mCameraTextureId = GlUtil.createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mCameraTextureId);
        mListener.onSurfaceCreated();
        startCamera();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mViewWidth = width;
        mViewHeight = height;
        updateMvpMatrix();
        mListener.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        byte[] nv21 = mCameraNV21Byte;
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture == null || nv21 == null) {
            return;
        }
        surfaceTexture.updateTexImage();
        float[] texMatrix = mTexMatrix;
        float[] mvpMatrix = mMvpMatrix;
        int textureId = mListener.onDrawFrame(nv21, mCameraTextureId, mCameraWidth, mCameraHeight,
                mvpMatrix, texMatrix, surfaceTexture.getTimestamp());
        // The listener may have drawn elsewhere with another viewport.
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        mProgram2d.drawFrame(textureId, texMatrix, mvpMatrix);
    }

    /**
     * The point (view pixels) as a position in the camera frame: {x, y} from 0 to 1, y down the
     * sensor's rows - the inverse of the draw's mvp and texture matrix.
     */
    protected float[] mapViewToCamera(float x, float y) {
        float[] mvp = mMvpMatrix;
        float u = 0.5f + (x / mGlSurfaceView.getWidth() - 0.5f) / mvp[0];
        float v = 0.5f + (y / mGlSurfaceView.getHeight() - 0.5f) / mvp[5];
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, mTexMatrix, 0, new float[]{u, 1 - v, 0, 1}, 0);
        return out;
    }

    private void startCamera() {
        mCameraNV21Byte = null;
        if (!openCamera(mCameraFacing)) {
            return;
        }
        // Texture coordinates go to the sensor frame, whose first row sits at t = 0: flip, turn
        // by the sensor orientation, and for the front camera mirror as a mirror would.
        float[] texMatrix = new float[16];
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.translateM(texMatrix, 0, 0.5f, 0.5f, 0);
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix.scaleM(texMatrix, 0, -1, 1, 1);
            Matrix.rotateM(texMatrix, 0, mCameraOrientation, 0, 0, 1);
        } else {
            Matrix.rotateM(texMatrix, 0, -mCameraOrientation, 0, 0, 1);
        }
        Matrix.scaleM(texMatrix, 0, 1, -1, 1);
        Matrix.translateM(texMatrix, 0, -0.5f, -0.5f, 0);
        mTexMatrix = texMatrix;
        updateMvpMatrix();
        mListener.onCameraChanged(mCameraFacing, mCameraOrientation);
    }

    private void updateMvpMatrix() {
        if (mViewWidth == 0 || mViewHeight == 0 || mCameraWidth == 0 || mCameraHeight == 0) {
            return;
        }
        // Turned a quarter, the frame is as tall as the camera is wide.
        boolean turned = mCameraOrientation % 180 == 90;
        mMvpMatrix = GlUtil.changeMvpMatrixCrop(mViewWidth, mViewHeight,
                turned ? mCameraHeight : mCameraWidth, turned ? mCameraWidth : mCameraHeight);
    }

    private void destroyGl() {
        closeCamera();
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture == null) {
            return;
        }
        mListener.onSurfaceDestroy();
        mSurfaceTexture = null;
        surfaceTexture.release();
        GlUtil.deleteTextures(new int[]{mCameraTextureId});
        mCameraTextureId = 0;
        mProgram2d.release();
    }
}
