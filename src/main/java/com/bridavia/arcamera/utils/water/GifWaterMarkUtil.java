/*
 * Writes a watermarked copy of a GIF: every frame of the source is decoded with Glide's
 * StandardGifDecoder, the watermark is drawn at its bottom-right corner, a quarter of the frame
 * wide, and the frames are encoded again with AnimatedGifEncoder at the given delay, looping
 * forever. openGif also serves GifRenderer, which plays the same files.
 */
package com.bridavia.arcamera.utils.water;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GifWaterMarkUtil {

    public static void saveWaterGifToOut(String src, Bitmap waterBitmap, String outPath, int delayMs) throws IOException {
        StandardGifDecoder decoder = openGif(src);
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(delayMs);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            encoder.start(out);
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                if (frame == null) {
                    throw new IOException("Cannot decode frame " + i + " of " + src);
                }
                PhotoWaterMarkUtil.drawWaterMark(frame, waterBitmap);
                boolean added = encoder.addFrame(frame);
                frame.recycle();
                if (!added) {
                    throw new IOException("Cannot encode frame " + i + " to " + outPath);
                }
            }
            if (!encoder.finish()) {
                throw new IOException("Cannot finish " + outPath);
            }
        } finally {
            decoder.clear();
        }
    }

    /**
     * Reads the whole GIF at path into a decoder positioned before its first frame; a file that
     * cannot be read or holds no frame throws IOException.
     */
    public static StandardGifDecoder openGif(String path) throws IOException {
        StandardGifDecoder decoder = new StandardGifDecoder(new FrameProvider());
        File file = new File(path);
        int status;
        try {
            // The decoder reads the stream to its end and closes it.
            status = decoder.read(new FileInputStream(file), (int) file.length());
        } catch (RuntimeException e) {
            // Its header parser fails so on some cut-off files.
            throw new IOException("Not a readable GIF: " + path, e);
        }
        if (status != GifDecoder.STATUS_OK || decoder.getFrameCount() <= 0) {
            throw new IOException("Not a readable GIF (status " + status + "): " + path);
        }
        return decoder;
    }

    /**
     * Hands the decoder plain new bitmaps and arrays; a frame returned by getNextFrame belongs to
     * the caller.
     */
    private static class FrameProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
