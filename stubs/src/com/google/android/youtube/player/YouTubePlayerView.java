/*
 * Stand-in for the YouTube in-app player, which needs the YouTube app (a host and renderer that is
 * not here): only what MainActivity calls. It shows the video id instead of the video and keeps
 * the playing position by the clock.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView {

    public interface PlaybackEventListener {
        void onPaused();
    }

    private PlaybackEventListener listener;
    private String videoId;
    private int startMillis;
    private long startedAt = -1;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        this.listener = listener;
    }

    public void loadVideo(String videoId, int timeMillis) {
        this.videoId = videoId;
        startMillis = timeMillis;
        startedAt = SystemClock.uptimeMillis();
        setText("\u25B6 " + videoId + " @ " + timeMillis / 1000 + "s");
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    /**
     * Grows with the clock without limit, while a real video stops at its end.
     */
    public int getCurrentTimeMillis() {
        return isPlaying() ? startMillis + (int) (SystemClock.uptimeMillis() - startedAt) : startMillis;
    }

    public void pause() {
        if (!isPlaying()) {
            return;
        }
        startMillis = getCurrentTimeMillis();
        startedAt = -1;
        setText("\u275A\u275A " + videoId + " @ " + startMillis / 1000 + "s");
        if (listener != null) {
            listener.onPaused();
        }
    }
}
