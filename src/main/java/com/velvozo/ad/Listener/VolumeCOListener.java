package com.velvozo.ad.Listener;

/**
 * Receives the music stream's volume whenever a system setting changes.
 */
public interface VolumeCOListener {
    /**
     * The value is in the stream's own steps, from 0 up to AudioManager's maximum for
     * STREAM_MUSIC.
     */
    void getVolume(int volume);
}
