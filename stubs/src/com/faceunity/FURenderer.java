/*
 * Stand-in for the effects SDK's renderer (a plain stand-in): it renders no effects, onDrawFrame
 * hands back the input texture to show; a camera frame (NV21 with the camera's texture) comes back,
 * as from the SDK, copied into a 2D texture of the frame's size, which the callers draw and read
 * back as GL_TEXTURE_2D. It keeps what the Builder set and what the control panels chose (effect,
 * filter, filter level, cartoon style, beauty levels, camera and crop state), reports
 * the frame rate to its debug listener and, as it tracks nothing, no face to its tracking listener;
 * savePortion / getPortion carry the choices from one renderer to the next.
 */
package com.faceunity;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.faceunity.entity.Effect;
import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.ProgramTextureOES;
import com.faceunity.gles.core.GlUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FURenderer implements OnFUControlListener {
    private static final String TAG = "FURenderer";
    private static final String VERSION = "stand-in 1.0";
    private static final int FPS_FRAMES = 10;
    /**
     * The choices savePortion kept for the next renderer's getPortion.
     */
    private static FURenderer sPortion;

    private int mMaxFaces = 1;
    private int mMaxHumans = 1;
    private int mInputTextureType;
    private int mInputImageOrientation;
    private int mExternalInputType;
    private boolean mNeedAnimoji3D;
    private boolean mNeedFaceBeauty;
    private int mCameraFacing;
    private int mCameraOrientation;
    private int mTrackOrientation;
    private OnFUDebugListener mOnFUDebugListener;
    private OnTrackingStatusChangedListener mOnTrackingStatusChangedListener;

    private boolean mBeautificationOn;
    private boolean mCrop;
    private final int[] mCropPixel = new int[4];
    private int mFrameCount;
    private long mFpsStartNs;

    private Effect mEffect;
    private String mFilterName;
    private float mFilterLevel;
    private int mCartoonStyle;
    private final Map<String, Float> mBeautyLevels = new HashMap<>();

    /**
     * GL side of the camera frame's copy: program, target texture and its framebuffer.
     */
    private ProgramTexture2d mCopyProgram;
    private int mCopyTexture;
    private int mCopyFramebuffer;
    private int mCopyWidth;
    private int mCopyHeight;

    public interface OnFUDebugListener {
        void onFpsChange(double fps, double renderTime);
    }

    public interface OnTrackingStatusChangedListener {
        void onTrackStatusChanged(int type, int status);
    }

    public static class Builder {
        private final FURenderer mRenderer = new FURenderer();

        public Builder(Context context) {
        }

        public Builder maxFaces(int maxFaces) {
            mRenderer.mMaxFaces = maxFaces;
            return this;
        }

        public Builder maxHumans(int maxHumans) {
            mRenderer.mMaxHumans = maxHumans;
            return this;
        }

        public Builder inputTextureType(int type) {
            mRenderer.mInputTextureType = type;
            return this;
        }

        public Builder inputImageOrientation(int orientation) {
            mRenderer.mInputImageOrientation = orientation;
            return this;
        }

        public Builder setExternalInputType(int type) {
            mRenderer.mExternalInputType = type;
            return this;
        }

        public Builder setNeedAnimoji3D(boolean need) {
            mRenderer.mNeedAnimoji3D = need;
            return this;
        }

        public Builder setNeedFaceBeauty(boolean need) {
            mRenderer.mNeedFaceBeauty = need;
            return this;
        }

        public Builder setCameraFacing(int facing) {
            mRenderer.mCameraFacing = facing;
            return this;
        }

        public Builder setOnFUDebugListener(OnFUDebugListener listener) {
            mRenderer.mOnFUDebugListener = listener;
            return this;
        }

        public Builder setOnTrackingStatusChangedListener(OnTrackingStatusChangedListener listener) {
            mRenderer.mOnTrackingStatusChangedListener = listener;
            return this;
        }

        public FURenderer build() {
            return mRenderer;
        }
    }

    public static void initFURenderer(Context context) {
        Log.i(TAG, "initFURenderer " + VERSION + " for " + context.getPackageName());
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Nothing is tracked here, so the tracking listener hears once that no face (type 1024) is
     * found.
     */
    public void onSurfaceCreated() {
        mFrameCount = 0;
        Log.d(TAG, "onSurfaceCreated " + this);
        if (mOnTrackingStatusChangedListener != null) {
            mOnTrackingStatusChangedListener.onTrackStatusChanged(1024, 0);
        }
    }

    public void onSurfaceDestroyed() {
        Log.d(TAG, "onSurfaceDestroyed " + this);
        if (mCopyProgram != null) {
            mCopyProgram.release();
            mCopyProgram = null;
            deleteCopy();
        }
    }

    // Frees the copy's framebuffer and texture, if made.
    private void deleteCopy() {
        if (mCopyWidth != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mCopyFramebuffer}, 0);
            GlUtil.deleteTextures(new int[]{mCopyTexture});
            mCopyWidth = 0;
        }
    }

    /**
     * A camera frame: tex (external OES when inputTextureType is 1) is drawn unchanged into a
     * w x h 2D texture, which is returned; its texture coordinates are the input's.
     */
    public int onDrawFrame(byte[] nv21, int tex, int w, int h) {
        onDrawFrame(tex, w, h);
        if (mCopyProgram == null) {
            mCopyProgram = mInputTextureType == 1 ? new ProgramTextureOES() : new ProgramTexture2d();
        }
        int[] oldFramebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFramebuffer, 0);
        if (mCopyWidth != w || mCopyHeight != h) {
            deleteCopy();
            int[] frameBuffer = GlUtil.createFrameBuffer(w, h);
            mCopyFramebuffer = frameBuffer[0];
            mCopyTexture = frameBuffer[1];
            mCopyWidth = w;
            mCopyHeight = h;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mCopyFramebuffer);
        GLES20.glViewport(0, 0, w, h);
        mCopyProgram.drawFrame(tex, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer[0]);
        return mCopyTexture;
    }

    /**
     * Returns the input texture; every FPS_FRAMES frames the debug listener gets the frame rate and
     * the milliseconds per frame.
     */
    public int onDrawFrame(int tex, int w, int h) {
        long now = System.nanoTime();
        if (mFrameCount++ == 0) {
            mFpsStartNs = now;
        } else if (mFrameCount > FPS_FRAMES) {
            double ms = (now - mFpsStartNs) / 1e6 / FPS_FRAMES;
            if (mOnFUDebugListener != null) {
                mOnFUDebugListener.onFpsChange(1000 / ms, ms);
            }
            mFrameCount = 1;
            mFpsStartNs = now;
        }
        return tex;
    }

    public void setBeautificationOn(boolean on) {
        mBeautificationOn = on;
    }

    public void onCameraChange(int cameraFacing, int cameraOrientation) {
        mCameraFacing = cameraFacing;
        mCameraOrientation = cameraOrientation;
        Log.d(TAG, "onCameraChange " + this);
    }

    public void setTrackOrientation(int orientation) {
        mTrackOrientation = orientation;
    }

    public void onCropStata(boolean crop) {
        mCrop = crop;
    }

    public void onCropPixel(int x, int y, int w, int h) {
        mCropPixel[0] = x;
        mCropPixel[1] = y;
        mCropPixel[2] = w;
        mCropPixel[3] = h;
    }

    /**
     * Keeps this renderer's choices for the next screen's renderer.
     */
    public void savePortion() {
        sPortion = new FURenderer();
        copyChoices(this, sPortion);
    }

    /**
     * Takes the choices the last savePortion kept, if any.
     */
    public void getPortion() {
        if (sPortion != null) {
            copyChoices(sPortion, this);
        }
    }

    private static void copyChoices(FURenderer from, FURenderer to) {
        to.mEffect = from.mEffect;
        to.mFilterName = from.mFilterName;
        to.mFilterLevel = from.mFilterLevel;
        to.mCartoonStyle = from.mCartoonStyle;
        to.mBeautyLevels.clear();
        to.mBeautyLevels.putAll(from.mBeautyLevels);
    }

    @Override
    public void onEffectSelected(Effect effect) {
        mEffect = effect;
    }

    @Override
    public void onFilterNameSelected(String filterName) {
        mFilterName = filterName;
    }

    @Override
    public void onFilterLevelSelected(float level) {
        mFilterLevel = level;
    }

    @Override
    public void setCartoonFilter(int style) {
        mCartoonStyle = style;
    }

    @Override
    public void onBeautyLevelSelected(String name, float level) {
        mBeautyLevels.put(name, level);
    }

    @Override
    public String toString() {
        return "FURenderer{faces=" + mMaxFaces + ", humans=" + mMaxHumans + ", texType=" + mInputTextureType
                + ", imageOrientation=" + mInputImageOrientation + ", externalInput=" + mExternalInputType
                + ", animoji3D=" + mNeedAnimoji3D + ", faceBeauty=" + mNeedFaceBeauty
                + ", facing=" + mCameraFacing + ", cameraOrientation=" + mCameraOrientation
                + ", trackOrientation=" + mTrackOrientation + ", beautification=" + mBeautificationOn
                + ", crop=" + mCrop + " " + Arrays.toString(mCropPixel) + ", effect="
                + (mEffect == null ? null : mEffect.getBundleName()) + ", filter=" + mFilterName + " " + mFilterLevel
                + ", cartoon=" + mCartoonStyle + ", beauty=" + mBeautyLevels + "}";
    }

    public Effect getEffect() {
        return mEffect;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public float getFilterLevel() {
        return mFilterLevel;
    }

    public int getCartoonFilter() {
        return mCartoonStyle;
    }

    /**
     * The level last set for a beauty item, or null when none was set.
     */
    public Float getBeautyLevel(String name) {
        return mBeautyLevels.get(name);
    }
}
