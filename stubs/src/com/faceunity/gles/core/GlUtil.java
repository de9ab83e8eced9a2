/*
 * Stand-in for the effects SDK's GL helpers (part of com.faceunity.gles): OpenGL ES 2 utilities
 * shared by the renderers, the programs and the encoders - shader programs, textures (and
 * framebuffers to draw into them), float buffers and the matrices that fit a texture into a view.
 * Every call runs on a GL thread.
 */
package com.faceunity.gles.core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlUtil {
    private static final String TAG = "GlUtil";

    public static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Texture matrix of a texture uploaded from a bitmap: bitmap rows go top down, texture
     * coordinates bottom up, so it flips t and the picture shows upright.
     */
    public static final float[] BITMAP_TEX_MATRIX = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

    private GlUtil() {
    }

    /**
     * Compiles and links the two shaders; 0 when either step fails (the log says why).
     */
    public static int createProgram(String vertexSrc, String fragmentSrc) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it was linked with.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Logs the pending GL error, if any, with the operation that caused it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        return buffer;
    }

    /**
     * A new texture of the given target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES), linear
     * filtering and clamped edges, left unbound.
     */
    public static int createTextureObject(int textureTarget) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(textureTarget, 0);
        checkGlError("createTextureObject");
        return textures[0];
    }

    /**
     * Uploads the bitmap into a new 2D texture; its first row lands at t = 0.
     */
    public static int createImageTexture(Bitmap bmp) {
        int texture = createTextureObject(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("createImageTexture");
        return texture;
    }

    /**
     * A width x height RGBA 2D texture attached to a new framebuffer, which is left bound with the
     * viewport on it; returns {framebuffer, texture}.
     */
    public static int[] createFrameBuffer(int width, int height) {
        int texture = createTextureObject(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glViewport(0, 0, width, height);
        return new int[]{framebuffer[0], texture};
    }

    public static void deleteTextures(int[] textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }

    /**
     * The OpenGL ES major version to ask GLSurfaceView for: 3 when the device reports it, else 2.
     */
    public static int getSupportGlVersion(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000 ? 3 : 2;
    }

    /**
     * An mvp that scales the full-view quad so a texture of the given size keeps its aspect ratio
     * and covers the whole view; what sticks out on one axis is cropped.
     */
    public static float[] changeMvpMatrixCrop(float viewWidth, float viewHeight, float textureWidth, float textureHeight) {
        float[] mvp = new float[16];
        Matrix.setIdentityM(mvp, 0);
        float scale = viewWidth * textureHeight / viewHeight / textureWidth;
        if (scale > 1) {
            Matrix.scaleM(mvp, 0, 1, scale, 1);
        } else if (scale > 0) {
            Matrix.scaleM(mvp, 0, 1 / scale, 1, 1);
        }
        return mvp;
    }

    /**
     * An mvp that scales the full-view quad so a texture of the given size keeps its aspect ratio
     * and fits inside the view; the rest of the view on one axis stays uncovered.
     */
    public static float[] changeMvpMatrixInside(float viewWidth, float viewHeight, float textureWidth, float textureHeight) {
        float[] mvp = new float[16];
        Matrix.setIdentityM(mvp, 0);
        float scale = viewWidth * textureHeight / viewHeight / textureWidth;
        if (scale > 1) {
            Matrix.scaleM(mvp, 0, 1 / scale, 1, 1);
        } else if (scale > 0) {
            Matrix.scaleM(mvp, 0, 1, scale, 1);
        }
        return mvp;
    }
}
