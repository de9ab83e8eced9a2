/*
 * Writes a watermarked copy of a photo: the source is decoded upright, the watermark is drawn at
 * its bottom-right corner a quarter of the photo wide (as on GIFs), and the result is written as a
 * JPEG to the output path, whose folders are made when missing.
 */
package com.bridavia.arcamera.utils.water;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.faceunity.utils.BitmapUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoWaterMarkUtil {
    private static final String TAG = "PhotoWaterMarkUtil";

    /**
     * Writes the watermarked JPEG; a photo that cannot be decoded or a file that cannot be written
     * is logged.
     */
    public static void saveWaterPhotoToOut(String src, Bitmap waterBitmap, String outPath) {
        Bitmap photo = BitmapUtil.loadBitmap(src, 1080, 1920);
        if (photo == null) {
            Log.e(TAG, "Cannot decode " + src);
            return;
        }
        if (!photo.isMutable()) {
            Bitmap copy = photo.copy(Bitmap.Config.ARGB_8888, true);
            photo.recycle();
            photo = copy;
        }
        drawWaterMark(photo, waterBitmap);
        File out = new File(outPath);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(out))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + outPath, e);
        } finally {
            photo.recycle();
        }
    }

    /**
     * Draws the watermark on a mutable picture, at its bottom-right corner a quarter of it wide.
     */
    static void drawWaterMark(Bitmap picture, Bitmap waterBitmap) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        float waterW = w / 4f;
        float waterH = waterW * waterBitmap.getHeight() / waterBitmap.getWidth();
        float margin = w / 40f;
        new Canvas(picture).drawBitmap(waterBitmap, null,
                new RectF(w - margin - waterW, h - margin - waterH, w - margin, h - margin), new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
