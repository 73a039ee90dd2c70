/*
 * Asks AudioManager for the music stream's current volume each time onChange fires and passes it
 * to a single listener kept in a static field.
 */
package com.velvozo.ad;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.velvozo.ad.Listener.VolumeCOListener;

/**
 * Watches the system settings and hands the music stream's volume to the listener on each
 * change.
 */
public class VolumeContentObserver extends ContentObserver {
    /**
     * Static, so every observer reports to the listener set last; setting another replaces it.
     */
    private static VolumeCOListener vastListener;
    private final Context context;

    public VolumeContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    public static void setVastListener(VolumeCOListener listener) {
        vastListener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no listener yet, or no audio service, the change is ignored.
        if (vastListener != null && audioManager != null) {
            vastListener.getVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
