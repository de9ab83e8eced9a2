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
     * True once the watermarked JPEG is written; false (logged) when the photo cannot be decoded
     * or the file cannot be written.
     */
    public static boolean saveWaterPhotoToOut(String src, Bitmap waterBitmap, String outPath) {
        Bitmap photo = BitmapUtil.loadBitmap(src, 1080, 1920);
        if (photo == null) {
            Log.e(TAG, "Cannot decode " + src);
            return false;
        }
        if (!photo.isMutable()) {
            Bitmap copy = photo.copy(Bitmap.Config.ARGB_8888, true);
            photo.recycle();
            photo = copy;
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        float waterW = w / 4f;
        float waterH = waterW * waterBitmap.getHeight() / waterBitmap.getWidth();
        float margin = w / 40f;
        new Canvas(photo).drawBitmap(waterBitmap, null,
                new RectF(w - margin - waterW, h - margin - waterH, w - margin, h - margin), new Paint(Paint.FILTER_BITMAP_FLAG));
        File out = new File(outPath);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(out))) {
            return photo.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + outPath, e);
            return false;
        } finally {
            photo.recycle();
        }
    }
}
