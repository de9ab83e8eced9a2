/*
 * Base of the video and audio encoders: a MediaCodec drained on the encoder's own thread into the
 * shared MediaMuxerWrapper. Each frameAvailableSoon asks the thread for one drain; stopRecording makes
 * it send the end of stream, drain the rest, release the codec and report onStopped.
 */
package com.bridavia.arcamera.utils.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final Object mSync = new Object();
    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    protected volatile boolean mIsCapturing, mRequestStop;
    protected boolean mIsEOS;
    private int mRequestDrain, mTrackIndex;
    private boolean mMuxerStarted;
    private long mPrevPts;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
        new Thread(this, getClass().getSimpleName()).start();
    }

    abstract void prepare() throws IOException;

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * Asks the encoder thread to drain the codec, unless it is not recording.
     */
    void frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            boolean stop, drain;
            synchronized (mSync) {
                stop = mRequestStop;
                drain = mRequestDrain > 0;
                if (drain) {
                    mRequestDrain--;
                }
                if (!stop && !drain) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            if (stop) {
                drain();
                signalEndOfInputStream();
                drain();
                release();
                return;
            }
            drain();
        }
    }

    protected void signalEndOfInputStream() {
        encode(null, 0, getPTSUs());
    }

    /**
     * Queues PCM (or, with a null buffer, the end of stream) into the codec.
     */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        if (!mIsCapturing || mMediaCodec == null) {
            return;
        }
        // A data buffer is dropped when the codec has no room; the end of stream is tried longer.
        for (int i = 0; i < (buffer == null ? 100 : 1); i++) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0) {
                continue;
            }
            if (buffer == null) {
                mIsEOS = true;
                mMediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                ByteBuffer input = mMediaCodec.getInputBuffer(index);
                input.clear();
                // A codec buffer smaller than the data takes what fits; the rest is dropped.
                int size = Math.min(length, input.remaining());
                buffer.limit(buffer.position() + size);
                input.put(buffer);
                mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            }
            return;
        }
    }

    protected void drain() {
        if (mMediaCodec == null) {
            return;
        }
        int tries = 0;
        while (mIsCapturing) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // After the end of stream was sent, waits (up to a second) for the codec to finish.
                if (!mIsEOS || ++tries > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMuxerStarted = true;
                if (!mMuxer.start()) {
                    // Waits for the other encoder's track before writing.
                    synchronized (mMuxer) {
                        while (!mMuxer.isStarted() && !mRequestStop) {
                            try {
                                mMuxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer data = mMediaCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted && data != null) {
                    if (mBufferInfo.presentationTimeUs < mPrevPts) {
                        mBufferInfo.presentationTimeUs = mPrevPts;
                    }
                    mPrevPts = mBufferInfo.presentationTimeUs;
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsCapturing = false;
                }
            }
        }
    }

    /**
     * Frees the codec, lets the muxer close the file when this was the last encoder, then reports.
     */
    protected void release() {
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                Log.e(TAG, "release codec", e);
            }
            mMediaCodec = null;
        }
        try {
            mMuxer.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop muxer", e);
        }
        mListener.onStopped(this);
    }

    protected long getPTSUs() {
        return System.nanoTime() / 1000;
    }
}
