package com.sellato.ytfind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;

import standin.AdServer;
import standin.YouTubeApiServer;

/**
 * Starts the stand-in servers once, with the settings pointed at them; starts the app and waits on
 * it.
 */
public abstract class AppTestBase {
    /**
     * Static, so all tests in one JVM share the servers, which the first test starts.
     */
    protected static YouTubeApiServer youtube;
    protected static AdServer ads;
    protected MainActivity activity;

    @Before
    public void startServers() throws IOException {
        if (youtube == null) {
            youtube = new YouTubeApiServer();
            ads = new AdServer();
        }
        // Set again before each test, so a test that changes them does not affect the next one.
        System.setProperty("ytfind.youtube.root", youtube.root());
        System.setProperty("velvozo.ad.server", ads.base());
        // no tap shows the interstitial unless a test asks for it
        MainActivity.fsfreq = Long.MAX_VALUE;
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test after 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling 10 ms of looper time runs posted work due by then; the sleep gives worker
            // threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits, with the main looper held, until background work alone makes the condition hold. */
    protected static void waitForBackground(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Never runs the looper, so anything posted to the UI thread waits. This shows the work
        // happened off it.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** The fragment the activity shows. */
    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected ListView list() {
        return activity.findViewById(R.id.listview);
    }

    /** Types a term, searches it with the IME action, and waits for its results. */
    protected void search(String term) throws Exception {
        EditText input = activity.findViewById(R.id.et_input);
        input.setText(term);
        // Fires the IME search action directly, as the keyboard's search key would.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Done once the first row has its title view.
        waitFor(() -> list().getAdapter() != null && list().getChildCount() > 0
                && list().getChildAt(0).findViewById(R.id.tv_title) != null);
    }

    /** The row view of a position, as the list's adapter makes it. */
    protected View row(int position) {
        // A fresh view built by the adapter, not the one on screen, so it works for off-screen
        // positions too.
        return list().getAdapter().getView(position, null, list());
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
