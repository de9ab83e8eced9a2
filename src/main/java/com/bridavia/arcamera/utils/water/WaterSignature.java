/*
 * Draws the watermark picture over the current frame: a quad filling the viewport the caller set to
 * the watermark's corner, blended by the picture's (premultiplied) alpha.
 */
package com.bridavia.arcamera.utils.water;

import android.opengl.GLES20;

import com.faceunity.gles.core.GlUtil;

public class WaterSignature {
    private WaterSignSProgram mProgram;

    public void setShaderProgram(WaterSignSProgram program) {
        mProgram = program;
    }

    public void drawFrame(int tex) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The picture is uploaded from a bitmap, top row first: the texture matrix shows it upright.
        mProgram.drawFrame(tex, GlUtil.BITMAP_TEX_MATRIX, GlUtil.IDENTITY_MATRIX);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }
}
