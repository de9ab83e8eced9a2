/*
 * AAC encoder of the microphone: while recording, a thread reads 16-bit mono PCM from AudioRecord and
 * queues it into the codec with the time it was read.
 */
package com.bridavia.arcamera.utils.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures microphone sound and encodes it to AAC for the shared muxer. prepare sets up and starts
 * a 44.1 kHz mono AAC-LC codec at 64 kbit/s and reports onPrepared; startRecording then starts a
 * thread that runs record. That thread reads PCM while the encoder is capturing and no stop was
 * asked. It hands each chunk to encode, stamped with the read time, and asks the base thread for a
 * drain with frameAvailableSoon.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String TAG = "MediaAudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * 1024 mono 16-bit samples per read, about 23 ms of sound at 44100 Hz.
     */
    private static final int FRAME_BYTES = 1024 * 2;
    private Thread mAudioThread;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    @Override
    void startRecording() {
        // The capturing flags must be set first: the new thread's loop tests them and would end at
        // once otherwise.
        super.startRecording();
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mAudioThread.start();
    }

    private void record() {
        // Four times the larger of the device minimum and one frame: a 1600-byte minimum gives
        // 2048 × 4 = 8192.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES) * 4;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                // The finally block still releases the recorder on this early return.
                return;
            }
            audioRecord.startRecording();
            ByteBuffer buffer = ByteBuffer.allocateDirect(FRAME_BYTES);
            while (mIsCapturing && !mRequestStop) {
                buffer.clear();
                int read = audioRecord.read(buffer, FRAME_BYTES);
                if (read > 0) {
                    // Limits the buffer to the bytes read, so encode copies only those.
                    buffer.position(read);
                    buffer.flip();
                    encode(buffer, read, getPTSUs());
                    frameAvailableSoon();
                }
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }

    /**
     * The end of stream goes in only after the reading thread has queued its last buffer.
     */
    @Override
    protected void signalEndOfInputStream() {
        if (mAudioThread != null) {
            try {
                // After one second the end of stream is sent even if the reading thread still
                // runs.
                mAudioThread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        super.signalEndOfInputStream();
    }
}
