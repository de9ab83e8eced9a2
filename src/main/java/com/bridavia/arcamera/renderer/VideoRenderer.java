/*
 * Plays a video file through MediaPlayer into a SurfaceTexture on an external (OES) texture and draws
 * it on a GLSurfaceView. Each new frame is first copied upright into a 2D texture of the video's size,
 * handed to the listener for effects, and the texture the listener returns (0 keeps the copy) is drawn
 * fitted inside the view, or filling it when crop is on. While saving, every drawn frame also goes to
 * the RecordInterface, which hears onStop when playback reaches the end.
 */
package com.bridavia.arcamera.renderer;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.ProgramTextureOES;
import com.faceunity.gles.core.GlUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "VideoRenderer";

    public interface OnRendererStatusListener {
        void onSurfaceCreated();

        /**
         * viewWidth, viewHeight, videoWidth, videoHeight, videoRotation (degrees), isCrop.
         */
        void onSurfaceChanged(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int videoRotation, boolean isCrop);

        /**
         * Gets the frame as a 2D texture of videoWidth x videoHeight and returns the texture to show
         * (0 shows the frame unchanged).
         */
        int onDrawFrame(int tex, int videoWidth, int videoHeight, float[] mvpMatrix, long timeStamp);

        void onSurfaceDestroy();
    }

    public interface OnMediaEventListener {
        void onCompletion();

        void onLoadError(String error);
    }

    public interface RecordInterface {
        void onSendData(int tex, float[] texMatrix, float[] mvpMatrix, long timeStamp);

        void onStop();
    }

    private final String mPath;
    private final GLSurfaceView mGlSurfaceView;
    private final OnRendererStatusListener mListener;
    private OnMediaEventListener mMediaEventListener;
    private RecordInterface mRecordInterface;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;
    private ProgramTextureOES mProgramOES;
    private ProgramTexture2d mProgram2d;
    private int mOesTex, mFrameTex, mFrameBuffer;
    private int mVideoWidth, mVideoHeight, mVideoRotation, mViewWidth, mViewHeight;
    private boolean mIsCrop;
    private volatile boolean mIsSaving, mWantPlay;
    private boolean mPrepared;
    private final float[] mTexMatrix = new float[16];
    private float[] mMvpMatrix = GlUtil.IDENTITY_MATRIX.clone();

    public VideoRenderer(String path, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        mPath = path;
        mGlSurfaceView = glSurfaceView;
        mListener = listener;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            mVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            mVideoRotation = rotation == null ? 0 : Integer.parseInt(rotation);
            // The SurfaceTexture matrix turns rotated frames upright, so the sizes are the shown ones.
            if (mVideoRotation == 90 || mVideoRotation == 270) {
                int t = mVideoWidth;
                mVideoWidth = mVideoHeight;
                mVideoHeight = t;
            }
        } catch (Exception e) {
            Log.e(TAG, "read video size: " + path, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void setCrop(boolean crop) {
        mIsCrop = crop;
    }

    public void setOnMediaEventListener(OnMediaEventListener listener) {
        mMediaEventListener = listener;
    }

    public void setRecordInterface(RecordInterface recordInterface) {
        mRecordInterface = recordInterface;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    public void onResume() {
        mGlSurfaceView.onResume();
    }

    /**
     * Releases the player here and the GL objects on the GL thread before the surface goes away.
     */
    public void onPause() {
        mWantPlay = false;
        releasePlayer();
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseGl();
            }
        });
        mGlSurfaceView.onPause();
    }

    /**
     * Plays from the current place, or from the start after completion; before the player is ready
     * it starts as soon as it is.
     */
    public synchronized void startMediaPlayer() {
        mWantPlay = true;
        if (mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /**
     * Pauses on the frame at ms (while a border is dragged); a negative ms plays on again.
     */
    public synchronized void seekTo(long ms) {
        if (mMediaPlayer == null || !mPrepared) {
            return;
        }
        if (ms < 0) {
            mMediaPlayer.start();
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        seek(ms);
    }

    private void seek(long ms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        } else {
            mMediaPlayer.seekTo((int) ms);
        }
    }

    /**
     * Jumps to ms and keeps playing.
     */
    public synchronized void seekToNoPause(long ms) {
        if (mMediaPlayer == null || !mPrepared) {
            return;
        }
        seek(ms);
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /**
     * Starting a save plays the clip again from its start, so the whole clip goes to the recorder.
     */
    public synchronized void startSave(boolean save) {
        mIsSaving = save;
        if (save && mMediaPlayer != null && mPrepared) {
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mOesTex = GlUtil.createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mProgramOES = new ProgramTextureOES();
        mProgram2d = new ProgramTexture2d();
        mSurfaceTexture = new SurfaceTexture(mOesTex);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mGlSurfaceView.requestRender();
            }
        });
        mSurface = new Surface(mSurfaceTexture);
        mListener.onSurfaceCreated();
        createPlayer();
    }

    private synchronized void createPlayer() {
        releasePlayer();
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mIsSaving) {
                    mIsSaving = false;
                    if (mRecordInterface != null) {
                        mRecordInterface.onStop();
                    }
                }
                if (mMediaEventListener != null) {
                    mMediaEventListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadError("play error " + what + "/" + extra);
                return true;
            }
        });
        try {
            player.setDataSource(mPath);
            player.setSurface(mSurface);
            player.prepare();
            mPrepared = true;
            if (mWantPlay) {
                player.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "load " + mPath, e);
            loadError(String.valueOf(e.getMessage()));
        }
    }

    private void loadError(String msg) {
        if (mMediaEventListener != null) {
            mMediaEventListener.onLoadError(msg);
        }
    }

    private synchronized void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // Scales the frame quad to the video's aspect: inside the view, or covering it when cropping.
        if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
            mMvpMatrix = mIsCrop ? GlUtil.changeMvpMatrixCrop(width, height, mVideoWidth, mVideoHeight)
                    : GlUtil.changeMvpMatrixInside(width, height, mVideoWidth, mVideoHeight);
        } else {
            mMvpMatrix = GlUtil.IDENTITY_MATRIX.clone();
        }
        mListener.onSurfaceChanged(width, height, mVideoWidth, mVideoHeight, mVideoRotation, mIsCrop);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceTexture == null) {
            return;
        }
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        long timeStamp = mSurfaceTexture.getTimestamp();
        int w = mVideoWidth > 0 ? mVideoWidth : mViewWidth, h = mVideoHeight > 0 ? mVideoHeight : mViewHeight;
        // The OES frame is drawn upright into a 2D texture through a framebuffer.
        if (mFrameBuffer == 0) {
            int[] frameBuffer = GlUtil.createFrameBuffer(w, h);
            mFrameBuffer = frameBuffer[0];
            mFrameTex = frameBuffer[1];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(0, 0, w, h);
        mProgramOES.drawFrame(mOesTex, mTexMatrix, GlUtil.IDENTITY_MATRIX);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        int tex = mListener.onDrawFrame(mFrameTex, w, h, mMvpMatrix, timeStamp);
        if (tex <= 0) {
            tex = mFrameTex;
        }
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mProgram2d.drawFrame(tex, GlUtil.IDENTITY_MATRIX, mMvpMatrix);
        if (mIsSaving && mRecordInterface != null) {
            mRecordInterface.onSendData(tex, GlUtil.IDENTITY_MATRIX, mMvpMatrix, timeStamp);
        }
    }

    private void releaseGl() {
        if (mSurfaceTexture == null) {
            return;
        }
        mListener.onSurfaceDestroy();
        mProgramOES.release();
        mProgram2d.release();
        GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
        GlUtil.deleteTextures(new int[]{mOesTex, mFrameTex});
        mFrameBuffer = 0;
        mSurface.release();
        mSurfaceTexture.release();
        mSurfaceTexture = null;
    }
}
