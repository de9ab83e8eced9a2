/*
 * Plays a GIF file in a GLSurfaceView (OpenGL ES 2, render mode when dirty). The file is decoded
 * with Glide's StandardGifDecoder; each frame is uploaded into one texture, passed through the
 * listener's onDrawFrame and the returned texture is drawn fitted into the view. Each new frame
 * requests the next one after the renderer's delay, whatever delays the file itself holds.
 */
package com.bridavia.arcamera.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;

import com.bridavia.arcamera.utils.water.GifWaterMarkUtil;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.core.GlUtil;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GifRenderer implements GLSurfaceView.Renderer {

    /**
     * The photo renderer's listener: onDrawFrame gets the texture holding the current frame and
     * returns the texture to draw.
     */
    public interface OnRendererStatusListener extends PhotoRenderer.OnRendererStatusListener {
    }

    private final String mPath;
    private final GLSurfaceView mGlSurfaceView;
    private final OnRendererStatusListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float[] mMvpMatrix = GlUtil.IDENTITY_MATRIX;
    private volatile int mDelay = 125;
    /**
     * Set by the timer; the next draw moves on to the next frame.
     */
    private volatile boolean mNextFrame = true;
    private volatile StandardGifDecoder mDecoder;
    private ProgramTexture2d mProgram;
    private int mTextureId;
    private int mViewWidth;
    private int mViewHeight;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mNextFrame = true;
            mGlSurfaceView.requestRender();
        }
    };

    public GifRenderer(String path, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        mPath = path;
        mGlSurfaceView = glSurfaceView;
        mListener = listener;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public int getDelay() {
        return mDelay;
    }

    public void onResume() {
        mGlSurfaceView.onResume();
    }

    public void onPause() {
        mHandler.removeCallbacks(mTick);
        // Runs on the GL thread before it lets go of the EGL context.
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                destroyGl();
            }
        });
        mGlSurfaceView.onPause();
    }

    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
        StandardGifDecoder decoder = mDecoder;
        mDecoder = null;
        if (decoder != null) {
            decoder.clear();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = new ProgramTexture2d();
        mTextureId = 0;
        mNextFrame = true;
        if (mDecoder == null) {
            try {
                mDecoder = GifWaterMarkUtil.openGif(mPath);
            } catch (IOException e) {
                mListener.onLoadPhotoError(e.getMessage());
            }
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
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        StandardGifDecoder decoder = mDecoder;
        if (decoder == null || mProgram == null) {
            return;
        }
        if (mNextFrame) {
            mNextFrame = false;
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame != null) {
                if (mTextureId == 0) {
                    mTextureId = GlUtil.createImageTexture(frame);
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frame);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
                frame.recycle();
            }
            // Draws in between (the view redrawn for other reasons) show this frame again and
            // leave the timer alone.
            mHandler.removeCallbacks(mTick);
            mHandler.postDelayed(mTick, mDelay);
        }
        int textureId = mListener.onDrawFrame(mTextureId, decoder.getWidth(), decoder.getHeight());
        mProgram.drawFrame(textureId, GlUtil.BITMAP_TEX_MATRIX, mMvpMatrix);
    }

    /**
     * Scales the full-view quad so the GIF keeps its aspect ratio inside the view.
     */
    private void updateMvpMatrix() {
        StandardGifDecoder decoder = mDecoder;
        mMvpMatrix = decoder == null || mViewWidth == 0 || mViewHeight == 0 || decoder.getHeight() == 0
                ? GlUtil.IDENTITY_MATRIX
                : GlUtil.changeMvpMatrixInside(mViewWidth, mViewHeight, decoder.getWidth(), decoder.getHeight());
    }

    private void destroyGl() {
        if (mTextureId != 0) {
            GlUtil.deleteTextures(new int[]{mTextureId});
            mTextureId = 0;
        }
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
        mListener.onSurfaceDestroy();
    }
}
