/*
 * Shows a photo file in a GLSurfaceView (OpenGL ES 2). The photo is decoded upright (at least
 * 1080 x 1920 kept) and uploaded as a texture on each new surface; every draw hands that texture
 * to the listener and draws the texture it returns (the photo's own when it returns 0). Drawn
 * with IMG_DATA_MATRIX and ROTATE_90 the texture shows upright, and the same pair reads it back
 * upright with BitmapUtil.glReadBitmap. With crop the photo covers the view and what sticks out
 * is cut, without it the whole photo fits inside. While shown, a frame is drawn about every 33 ms
 * so the listener's effects and captures keep running.
 */
package com.bridavia.arcamera.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PhotoRenderer implements GLSurfaceView.Renderer {

    public interface OnRendererStatusListener {
        void onSurfaceCreated();

        void onSurfaceChanged(int viewWidth, int viewHeight);

        /**
         * Gets the photo's texture and size and returns the texture to draw.
         */
        int onDrawFrame(int photoTextureId, int photoWidth, int photoHeight);

        void onSurfaceDestroy();

        void onLoadPhotoError(String error);
    }

    /**
     * Texture matrix of a photo texture (first bitmap row at t = 0): (s, t) -> (1 - t, 1 - s).
     * Together with ROTATE_90 as mvp it maps the full quad onto the photo upright.
     */
    public static final float[] IMG_DATA_MATRIX = {0, -1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1};
    /**
     * A quarter turn counter-clockwise of the quad's positions.
     */
    public static final float[] ROTATE_90 = {0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final long FRAME_INTERVAL_MS = 33;

    private final String mPath;
    private final GLSurfaceView mGlSurfaceView;
    private final OnRendererStatusListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float[] mMvpMatrix = ROTATE_90.clone();
    private volatile boolean mCrop = true;
    private volatile boolean mShown;
    private ProgramTexture2d mProgram;
    private int mTextureId;
    private int mPhotoWidth;
    private int mPhotoHeight;
    private int mViewWidth;
    private int mViewHeight;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (mShown) {
                mGlSurfaceView.requestRender();
            }
        }
    };

    public PhotoRenderer(String path, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        mPath = path;
        mGlSurfaceView = glSurfaceView;
        mListener = listener;
    }

    public void setCrop(boolean crop) {
        mCrop = crop;
    }

    /**
     * Starts showing: the surface comes back and onSurfaceCreated loads the photo again.
     */
    public void onCreate() {
        mShown = true;
        mGlSurfaceView.onResume();
    }

    /**
     * Stops showing and frees the GL side before the surface pauses.
     */
    public void onDestroy() {
        mShown = false;
        mHandler.removeCallbacks(mNextFrame);
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                destroyGl();
            }
        });
        mGlSurfaceView.onPause();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = new ProgramTexture2d();
        Bitmap bitmap = BitmapUtil.loadBitmap(mPath, 1080, 1920);
        if (bitmap == null) {
            mTextureId = 0;
            mListener.onLoadPhotoError("Cannot decode photo " + mPath);
        } else {
            mTextureId = GlUtil.createImageTexture(bitmap);
            mPhotoWidth = bitmap.getWidth();
            mPhotoHeight = bitmap.getHeight();
            bitmap.recycle();
        }
        updateMvpMatrix();
        mListener.onSurfaceCreated();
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
        if (mTextureId == 0 || mProgram == null) {
            return;
        }
        int textureId = mListener.onDrawFrame(mTextureId, mPhotoWidth, mPhotoHeight);
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        mProgram.drawFrame(textureId > 0 ? textureId : mTextureId, IMG_DATA_MATRIX, mMvpMatrix);
        mHandler.removeCallbacks(mNextFrame);
        mHandler.postDelayed(mNextFrame, FRAME_INTERVAL_MS);
    }

    /**
     * ROTATE_90, then a scale on one axis that keeps the photo's aspect ratio in the view.
     */
    private void updateMvpMatrix() {
        float[] scale = GlUtil.IDENTITY_MATRIX;
        if (mViewWidth > 0 && mViewHeight > 0 && mPhotoWidth > 0 && mPhotoHeight > 0) {
            scale = mCrop ? GlUtil.changeMvpMatrixCrop(mViewWidth, mViewHeight, mPhotoWidth, mPhotoHeight)
                    : GlUtil.changeMvpMatrixInside(mViewWidth, mViewHeight, mPhotoWidth, mPhotoHeight);
        }
        Matrix.multiplyMM(mMvpMatrix, 0, scale, 0, ROTATE_90, 0);
    }

    private void destroyGl() {
        if (mProgram == null) {
            return;
        }
        mListener.onSurfaceDestroy();
        if (mTextureId != 0) {
            GlUtil.deleteTextures(new int[]{mTextureId});
            mTextureId = 0;
        }
        mProgram.release();
        mProgram = null;
    }
}
