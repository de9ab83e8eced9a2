/*
 * Bitmap helpers of the app's own screens: decoding the server's base64 images, drawing a view
 * into a bitmap, rotating, and blurring what an ImageView shows.
 */
package com.bridavia.arcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

public class BitmapUtils {
    /**
     * The blur works on a copy scaled down by this factor, which makes it cheap and softer.
     */
    private static final int BLUR_SCALE = 4;

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Draws the view, as laid out now, into a new bitmap of its size. Call it on the UI thread.
     */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Blurs the bitmap the ImageView shows by radius pixels on a ThreadHelper worker and sets the
     * blurred copy (of the same size) back on the view on the UI thread. A view without a bitmap
     * is left as it is.
     */
    public static void blurImageView(FragmentActivity activity, ImageView imageView, float radius) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return;
        }
        final Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        ThreadHelper.getInstance().execute(() -> {
            int w = Math.max(1, source.getWidth() / BLUR_SCALE);
            int h = Math.max(1, source.getHeight() / BLUR_SCALE);
            Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
            int[] pixels = new int[w * h];
            int[] temp = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            int r = Math.max(1, Math.round(radius / BLUR_SCALE));
            // Two rounds of box blur in both directions come close to a Gaussian blur.
            for (int i = 0; i < 2; i++) {
                boxBlurRows(pixels, temp, w, h, r);
                boxBlurRows(temp, pixels, h, w, r);
            }
            Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            Bitmap result = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
            activity.runOnUiThread(() -> imageView.setImageBitmap(result));
        });
    }

    /**
     * Averages each pixel of each row of src (w by h) with its r neighbours on either side, edges
     * repeated, and writes the rows transposed into dst (h by w), so a second call with w and h
     * swapped blurs the columns and turns the image back.
     */
    private static void boxBlurRows(int[] src, int[] dst, int w, int h, int r) {
        int n = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
                int out = src[row + Math.max(x - r, 0)];
                int in = src[row + Math.min(x + r + 1, w - 1)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
