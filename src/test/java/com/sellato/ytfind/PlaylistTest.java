package com.sellato.ytfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends AppTestBase {

    private TextView title() {
        // Reads the title from the shown fragment's view, so it follows whichever screen is on
        // top.
        return shown().getView().findViewById(R.id.tv_title);
    }

    /** Opens a playlist screen in the given mode, as the app's own transaction does. */
    private void open(String playlist, String mode) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("playlistid", playlist);
        bundle.putString("title", "List");
        bundle.putString("mode", mode);
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        // Once the first page has loaded, the title ends in the item count in parentheses, as in
        // List(5).
        waitFor(() -> title().getText().toString().endsWith(")"));
    }

    @Test
    public void aPlaylistResultOpensItsItemsRefreshesPagesAndGoesBack() throws Exception {
        startApp();
        search("piano");
        // Row 2 of the piano results is a playlist; tapping it replaces the search screen.
        list().performItemClick(row(2), 2, 2);
        waitFor(() -> shown() instanceof VideoListFragment && title().getText().toString().endsWith(")"));
        assertEquals("Piano course playlist(40)", title().getText().toString());
        assertEquals("Piano lesson 1", text(row(0), R.id.tv_title));
        assertEquals("9分13秒", text(row(0), R.id.tv_duration));

        // the list scrolls to its end: the page comes off the UI thread, the list grows on it
        VideoListFragment playlist = (VideoListFragment) shown();
        String token = playlist.nextToken;
        // Calling the listener directly with first 35, 5 visible and 40 in all puts the last row
        // on screen, which asks for the next page.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list(), "mOnScrollListener").onScroll(list(), 35, 5, 40);
        // The looper is held here, so a token that changes while medialist still has 40 items
        // shows that the page arrived off the UI thread before the list grew.
        waitForBackground(() -> !Objects.equals(token, playlist.nextToken));
        assertEquals(40, playlist.medialist.size());
        // Running the looper appends the five new items.
        waitFor(() -> title().getText().toString().equals("Piano course playlist(45)"));
        assertEquals("Piano lesson 45", text(row(44), R.id.tv_title));

        SwipeRefreshLayout refresh = shown().getView().findViewById(R.id.refresh_layout);
        // A refresh reloads only the first page, so the count falls back to 40.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> title().getText().toString().equals("Piano course playlist(40)"));

        // play, then the back button closes the player first and leaves the screen next
        list().performItemClick(row(0), 0, 0);
        waitFor(() -> MainActivity.youtubeplayer.isPlaying());
        // The screen's own back button: the first click closes the player and shows the action bar
        // while the playlist stays, and the second pops the back stack.
        View back = shown().getView().findViewById(R.id.btn_back);
        back.performClick();
        assertEquals(View.GONE, MainActivity.playerwindow.getVisibility());
        waitFor(() -> activity.getSupportActionBar().isShowing());
        assertTrue(shown() instanceof VideoListFragment);
        back.performClick();
        waitFor(() -> shown() instanceof SearchBaseFragment);
        // The search screen comes back with its 40 results.
        waitFor(() -> list().getAdapter().getCount() == 40);
    }

    @Test
    public void itemsShowLiveBadgesAndTheInfoDialog() throws Exception {
        startApp();
        open("PLcats", "");
        assertEquals("List(5)", title().getText().toString());
        assertEquals("3分12秒", text(row(0), R.id.tv_duration));
        assertEquals("現場直播", text(row(3), R.id.tv_live));
        // Row 4, a live that has not started, hides its duration.
        assertEquals("直播尚未開始", text(row(4), R.id.tv_live));
        assertFalse(shown(row(4), R.id.tv_duration));

        // the details request runs off the UI thread, and the dialog comes with its answer
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(0).findViewById(R.id.btn_info).performClick();
        // Right after the click no new dialog exists, since the request is still running.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is a LinearLayout whose second child holds the title, a blank line,
        // the description and, last, the channel name.
        String text = ((TextView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).getText().toString();
        assertTrue(text, text.startsWith("Cats chasing lasers\n\nFunny cat video.\n"));
        assertTrue(text, text.endsWith("Pet Corner"));
    }

    @Test
    public void rowsPlayEmbeddedFromTheSavedPointByIntentOrInTheWebView() throws Exception {
        startApp();
        // Seeds a resume point of 5000 ms for the row tapped below.
        MainActivity.settings.edit().putInt("LASTTIME_cat02", 5000).commit();
        open("PLcats", "");
        list().performItemClick(row(1), 1, 1);
        waitFor(() -> MainActivity.youtubeplayer.isPlaying());
        assertEquals("cat02", MainActivity.youtubeplayer.getVideoId());
        assertTrue(MainActivity.youtubeplayer.getCurrentTimeMillis() >= 5000);
        // Closes the player before the next screen opens.
        activity.onBackPressed();

        open("PLcats", "1");
        list().performItemClick(row(0), 0, 0);
        // Mode 1 hands the video to an outside app instead of the embedded player, and still
        // records a resume key.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=cat01", intent.getDataString());
        assertTrue(MainActivity.settings.contains("LASTTIME_cat01"));

        open("PLcats", "2");
        list().performItemClick(row(2), 2, 2);
        intent = shadowOf(activity).getNextStartedActivity();
        // Mode 2 opens WebViewActivity, passing the address through its static field rather than
        // through the intent.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=cat03", WebViewActivity.url);
        // Starting the activity checks its title and that its WebView, the only child of the
        // content view, loaded that address.
        WebViewActivity web = org.robolectric.Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("YouTube", web.getTitle().toString());
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(WebViewActivity.url, shadowOf(page).getLastLoadedUrl());
    }
}
