/*
 * Keeps other apps' sound out of the camera while it is on screen: on resume it takes transient
 * audio focus, so music players pause (and stay out of recorded video), and on pause it gives the
 * focus back so they can go on. The camera adds it in onResume and removes it in onPause.
 */
package com.bridavia.arcamera.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AudioObserver implements LifecycleObserver {
    private final AudioManager mAudioManager;

    public AudioObserver(Activity activity) {
        mAudioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * No focus listener: the camera does not react when another app takes the focus back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void requestFocus() {
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void abandonFocus() {
        mAudioManager.abandonAudioFocus(null);
    }
}
