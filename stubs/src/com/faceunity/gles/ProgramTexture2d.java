/*
 * Stand-in for the effects SDK's GL helpers (part of com.faceunity.gles): draws a GL_TEXTURE_2D
 * texture on a full-frame quad, texture coordinates transformed by texMatrix and positions by
 * mvpMatrix. Create, draw and release on the GL thread. ProgramTextureOES reuses it with an
 * external-texture shader.
 */
package com.faceunity.gles;

import android.opengl.GLES20;

import com.faceunity.gles.core.GlUtil;

import java.nio.FloatBuffer;

public class ProgramTexture2d {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    // Triangle strip over the whole frame; texture coordinate (0, 0) at the bottom-left corner.
    private final FloatBuffer mVertices = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private final FloatBuffer mTexCoords = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private final int mTextureTarget;
    private int mProgram;
    private final int mPositionLoc;
    private final int mTexCoordLoc;
    private final int mMvpMatrixLoc;
    private final int mTexMatrixLoc;

    public ProgramTexture2d() {
        this(FRAGMENT_SHADER_2D, GLES20.GL_TEXTURE_2D);
    }

    protected ProgramTexture2d(String fragmentShader, int textureTarget) {
        mTextureTarget = textureTarget;
        mProgram = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mMvpMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    public void drawFrame(int textureId, float[] texMatrix, float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(mMvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertices);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("drawFrame");
    }

    public void release() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
