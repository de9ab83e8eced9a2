/*
 * H.264 encoder fed through the codec's input Surface. setEglContext starts a render thread with an
 * EGL context shared with the caller's GL context and a window surface on the codec's input; each
 * frameAvailableSoon draws the given texture there (sized to the encoder) and asks for a drain.
 */
package com.bridavia.arcamera.utils.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.faceunity.gles.ProgramTexture2d;

import java.io.IOException;

/**
 * Frames never pass through Java buffers: they are drawn with GL into the codec's input Surface on
 * a private render thread, and every EGL and GL call except the flush in frameAvailableSoon runs
 * there.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String TAG = "MediaVideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    /**
     * Attribute from the EGL_ANDROID_recordable extension; initEgl asks for it so the chosen
     * config yields window surfaces that a video encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int mWidth, mHeight;
    private Surface mSurface;
    private HandlerThread mRenderThread;
    private Handler mRenderHandler;
    /**
     * Set on the caller's thread and cleared on the render thread, hence volatile; while it is
     * true new frames are dropped, so at most one draw is queued.
     */
    private volatile boolean mDrawPending;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private ProgramTexture2d mProgram2d;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 0.25 bits per pixel per frame: at 720x1280 this gives 0.25 * 25 * 921600 = 5,760,000
        // bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.25f * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be made after configure and before start;
        // initEgl wraps it in an EGL window surface, so prepare must run before the task that
        // setEglContext posts.
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    /**
     * Called on the GL thread with its current context, whose textures the encoder then draws.
     */
    public void setEglContext(final EGLContext sharedContext) {
        // A dedicated thread keeps the new EGL context current on one thread for its whole life;
        // initEgl, every draw and the cleanup in release run there in the order they are posted.
        mRenderThread = new HandlerThread(TAG);
        mRenderThread.start();
        mRenderHandler = new Handler(mRenderThread.getLooper());
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                initEgl(sharedContext);
            }
        });
    }

    /**
     * As frameAvailableSoon(tex, texMatrix, mvpMatrix): every texture is drawn as 2D, so isImage
     * changes nothing.
     */
    public void frameAvailableSoon(int tex, float[] texMatrix, float[] mvpMatrix, boolean isImage) {
        frameAvailableSoon(tex, texMatrix, mvpMatrix);
    }

    /**
     * Draws the 2D texture tex into the next video frame. A frame arriving while the last is still
     * drawn is skipped.
     */
    public void frameAvailableSoon(final int tex, float[] texMatrix, float[] mvpMatrix) {
        if (mRenderHandler == null || !mIsCapturing || mRequestStop || mDrawPending) {
            return;
        }
        mDrawPending = true;
        // The texture was written on the caller's context; flushing makes it visible to the other one.
        GLES20.glFlush();
        // Copied because the caller may overwrite its matrix arrays before the posted draw runs.
        final float[] texMatrixCopy = texMatrix.clone(), mvpMatrixCopy = mvpMatrix.clone();
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                draw(tex, texMatrixCopy, mvpMatrixCopy);
                // Cleared even when draw returns early, so a failed EGL setup does not stop later
                // frames from being posted.
                mDrawPending = false;
            }
        });
    }

    private void initEgl(EGLContext sharedContext) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Each early return here leaves mProgram2d null, which makes draw skip every frame instead
        // of failing.
        if (mEglDisplay == null || !EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "no EGL display");
            return;
        }
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            Log.e(TAG, "no recordable EGL config");
            return;
        }
        // Sharing the caller's context lets tex, a texture name from that context, be sampled on
        // this thread.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT || mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.e(TAG, "EGL input surface failed");
            return;
        }
        mProgram2d = new ProgramTexture2d();
    }

    private void draw(int tex, float[] texMatrix, float[] mvpMatrix) {
        // Capturing may stop between posting and running, so it is checked again here.
        if (mProgram2d == null || !mIsCapturing) {
            return;
        }
        // The window surface has the codec's size, so the viewport covers the whole encoder frame
        // whatever the caller's viewport is.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mProgram2d.drawFrame(tex, texMatrix, mvpMatrix);
        // Stamps the frame with the monotonic clock in nanoseconds, which the codec carries as the
        // sample's presentation time.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, System.nanoTime());
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        // Called only after the swap, so the inherited notice follows a frame that has already
        // reached the codec's input.
        frameAvailableSoon();
    }

    @Override
    protected void signalEndOfInputStream() {
        if (mMediaCodec != null) {
            // With surface input there is no input buffer to flag, so end of stream goes through
            // this call; mMediaCodec is null if prepare never ran.
            mMediaCodec.signalEndOfInputStream();
        }
        mIsEOS = true;
    }

    /**
     * Frees the EGL objects on the render thread before the codec and its input surface go.
     */
    @Override
    protected void release() {
        if (mRenderThread != null) {
            // Posted before quitSafely, which still runs messages already queued, so the EGL
            // objects are freed on the thread where their context is current.
            mRenderHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgram2d != null) {
                        mProgram2d.release();
                        mProgram2d = null;
                    }
                    if (mEglSurface != null) {
                        // The context and surface are released from the thread first, so the
                        // surface is no longer current when it is destroyed.
                        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                        EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                    }
                    if (mEglContext != null) {
                        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                    }
                }
            });
            mRenderThread.quitSafely();
            try {
                // Waits at most one second for the cleanup; an interrupt is ignored and release
                // goes on.
                mRenderThread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        // The codec is released next, and its input Surface only after it.
        super.release();
        if (mSurface != null) {
            mSurface.release();
        }
    }
}
