package com.sellato.ytfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {

    private void tap(int position) {
        // Goes through the list's click listener with a freshly built row; the position serves as
        // the id too.
        list().performItemClick(row(position), position, position);
    }

    @Test
    public void playingShowsThePlayerWithTheBannerMarksViewedAndResumes() throws Exception {
        startApp();
        // The banner must have loaded its WebView before the visibility checks below can hold.
        waitFor(() -> MainActivity.mAdView.getChildCount() > 0);
        search("piano");
        tap(3);
        waitFor(() -> MainActivity.youtubeplayer.isPlaying());
        assertEquals(View.VISIBLE, MainActivity.playerwindow.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.mAdView.getVisibility());
        assertTrue(MainActivity.mAdView.getChildAt(0) instanceof WebView);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("piano01", MainActivity.youtubeplayer.getVideoId());
        // The test expects this video's saved point to be 0 while it plays from the start.
        assertEquals(0, MainActivity.settings.getInt("LASTTIME_piano01", -1));
        assertTrue(shown(row(3), R.id.tv_viewed));

        // seven seconds in, back pauses the player, which keeps the point to resume from
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Back hides the player, and its pause fires MainActivity's listener that stores the
        // position; the 7000 to 9000 range allows for time played before the seven idle seconds.
        activity.onBackPressed();
        assertEquals(View.GONE, MainActivity.playerwindow.getVisibility());
        int saved = MainActivity.settings.getInt("LASTTIME_piano01", 0);
        assertTrue("saved " + saved, saved >= 7000 && saved < 9000);

        tap(3);
        waitFor(() -> MainActivity.youtubeplayer.isPlaying());
        // The second tap resumes at or after the saved point.
        assertTrue(MainActivity.youtubeplayer.getCurrentTimeMillis() >= saved);
    }

    @Test
    public void theInterstitialShowsInsteadWhenFsfreqHits() throws Exception {
        startApp();
        search("piano");
        waitFor(() -> MainActivity.fullad_loaded);
        // Every clock value is divisible by 1, so the next tap takes the interstitial path instead
        // of the player.
        MainActivity.fsfreq = 1;
        tap(3);
        assertEquals(View.VISIBLE, MainActivity.fulladcontainer.getVisibility());
        assertFalse(MainActivity.youtubeplayer.isPlaying());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.GONE, MainActivity.playerwindow.getVisibility());
    }

    @Test
    public void backClosesThePlayerThenLeavesTheTermThenCloses() throws Exception {
        startApp();
        search("piano");
        tap(3);
        waitFor(() -> MainActivity.youtubeplayer.isPlaying());

        // The first back closes the player but keeps the results.
        activity.onBackPressed();
        assertEquals(View.GONE, MainActivity.playerwindow.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_finder).getVisibility());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        waitFor(() -> activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());

        // With the player hidden and the search screen shown, the third back reaches finish().
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
