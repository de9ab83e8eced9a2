/*
 * Stand-in for the effects SDK's GL helpers (part of com.faceunity.utils): decodes photo files
 * upright and reads a texture back into a Bitmap. glReadBitmap runs on the GL thread: it draws the
 * texture with the given matrices into a framebuffer of the given size, reads the pixels and
 * flips them, so the Bitmap shows what the same draw shows on screen.
 */
package com.faceunity.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.util.Log;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.ProgramTextureOES;
import com.faceunity.gles.core.GlUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    public interface OnReadBitmapListener {
        void onReadBitmapListener(Bitmap bitmap);
    }

    /**
     * Decodes the file turned upright by its EXIF orientation, sampled down by the largest power
     * of two that still keeps it at least maxWidth x maxHeight; null when it cannot be decoded.
     */
    public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
        int rotation = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            // No readable EXIF (or no path at all): taken as upright; decoding tells the rest.
            Log.w(TAG, "No EXIF in " + path + ": " + e.getMessage());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Upright size: a quarter turn swaps the stored width and height.
        int width = rotation % 180 == 0 ? options.outWidth : options.outHeight;
        int height = rotation % 180 == 0 ? options.outHeight : options.outWidth;
        int sampleSize = 1;
        while (width / 2 / sampleSize >= maxWidth && height / 2 / sampleSize >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Reads a GL_TEXTURE_2D texture drawn with the matrices into a width x height Bitmap.
     */
    public static Bitmap glReadBitmap(int textureId, float[] texMatrix, float[] mvpMatrix, int width, int height) {
        return readBitmap(textureId, texMatrix, mvpMatrix, width, height, false);
    }

    /**
     * The same read, of a 2D or an external (OES) texture, handed to the listener on this thread.
     */
    public static void glReadBitmap(int textureId, float[] texMatrix, float[] mvpMatrix, int width, int height,
                                    OnReadBitmapListener listener, boolean isOES) {
        listener.onReadBitmapListener(readBitmap(textureId, texMatrix, mvpMatrix, width, height, isOES));
    }

    private static Bitmap readBitmap(int textureId, float[] texMatrix, float[] mvpMatrix, int width, int height, boolean isOES) {
        int[] viewport = new int[4];
        int[] oldFramebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFramebuffer, 0);
        int[] frameBuffer = GlUtil.createFrameBuffer(width, height);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        ProgramTexture2d program = isOES ? new ProgramTextureOES() : new ProgramTexture2d();
        program.drawFrame(textureId, texMatrix, mvpMatrix);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GlUtil.checkGlError("glReadBitmap");
        program.release();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer[0]);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GlUtil.deleteTextures(new int[]{frameBuffer[1]});
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        // RGBA bytes are ARGB_8888's memory layout; GL rows start at the bottom, Bitmap rows at
        // the top, hence the flip.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        flip.postScale(1, -1);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        if (upright != bitmap) {
            bitmap.recycle();
        }
        return upright;
    }
}
