/*
 * Draws the watermark picture over the current frame: a quad filling the viewport the caller set to
 * the watermark's corner, blended by the picture's (premultiplied) alpha.
 */
package com.bridavia.arcamera.utils.water;

import android.opengl.GLES20;

import com.faceunity.gles.core.GlUtil;

import java.nio.FloatBuffer;

public class WaterSignature {
    private static final FloatBuffer VERTICES = GlUtil.createFloatBuffer(new float[]{
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    // Bitmap rows are uploaded top first, so the picture's top (t = 0) goes to the quad's top.
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[]{
            0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
    private WaterSignSProgram mProgram;

    public void setShaderProgram(WaterSignSProgram program) {
        mProgram = program;
    }

    public void drawFrame(int tex) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mProgram.draw(tex, VERTICES, TEX_COORDS);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }
}
