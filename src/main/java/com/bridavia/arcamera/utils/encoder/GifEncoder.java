/*
 * Encodes the frames of a GIF recording on its own HandlerThread with Glide's AnimatedGifEncoder.
 * The handler takes message 1 with a frame Bitmap in obj (added, then recycled) and message 2 to
 * finish the file; getEndPath() then gives the written path. Frames are 125 ms apart, the interval at
 * which the camera samples them, and the GIF loops forever.
 */
package com.bridavia.arcamera.utils.encoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

public class GifEncoder {

    private static final int FRAME_DELAY_MS = 125;

    private final HandlerThread mThread = new HandlerThread("GifEncoder");
    private final AnimatedGifEncoder mEncoder = new AnimatedGifEncoder();
    private Handler mHandler;
    private String mOutputPath;
    /**
     * Empty until message 2 has finished the file, then the path it was written to.
     */
    private volatile String mEndPath = "";

    public void setOutputPath(String outputPath) {
        mOutputPath = outputPath;
    }

    public void start() {
        mEncoder.setRepeat(0);
        mEncoder.setDelay(FRAME_DELAY_MS);
        mEncoder.start(mOutputPath);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Bitmap frame = (Bitmap) msg.obj;
                    mEncoder.addFrame(frame);
                    frame.recycle();
                } else if (msg.what == 2) {
                    mEncoder.finish();
                    mThread.quitSafely();
                    mEndPath = mOutputPath;
                }
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }

    public String getEndPath() {
        return mEndPath;
    }
}
