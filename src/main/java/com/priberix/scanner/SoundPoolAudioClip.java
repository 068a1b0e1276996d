/*
 * Loads one sound resource into a single-stream SoundPool at construction and plays it once per
 * play call at full volume.
 */
package com.priberix.scanner;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPoolAudioClip {
    private SoundPool soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
    private int musicID;

    public SoundPoolAudioClip(Context context, int resId) {
        if (soundpool != null) {
            // Loading is asynchronous, so a play issued before it finishes may produce no sound.
            musicID = soundpool.load(context, resId, 1);
        }
    }

    /**
     * 单次播放音频
     */
    public synchronized void play() {
        if (soundpool != null) {
            soundpool.play(musicID, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * 释放播放器
     */
    public void release() {
        if (soundpool != null) {
            soundpool.release();
        }
    }
}
