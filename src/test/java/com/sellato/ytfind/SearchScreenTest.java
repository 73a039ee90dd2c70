/*
 * Drives the app's search screen under Robolectric the way a user would and checks what it shows
 * and saves. A test can seed the search history with history before startApp. saved reads the
 * history back through the app's own settings. The history is one string of terms, each ended by
 * ※, newest first. Helpers reach the horizontal menu bar's entries by position. The tests use
 * waitFor for rows, thumbnails and dialogs that arrive after the click that asks for them has
 * returned.
 */
package com.sellato.ytfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest extends AppTestBase {

    /**
     * Writes the history straight into the preferences named ytfind with commit, so it is stored
     * before the call returns; the tests call it before startApp so the screen starts with these
     * terms.
     */
    private void history(String saved) {
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("ytfind", 0).edit().putString("SearchHistory", saved).commit();
    }

    /**
     * Reads through MainActivity.settings, so it shows what the app itself saved; with no history
     * it gives the empty string.
     */
    private String saved() {
        return MainActivity.settings.getString("SearchHistory", "");
    }

    private HListView menubar() {
        return activity.findViewById(R.id.listview_menu);
    }

    private View menuEntry(int position) {
        // The bar's first child holds the row of entries; position indexes that row, and each
        // entry's clickable part is the view with id button. Entry 0 returns to the list of terms
        // and the others switch terms, as the tests below use them.
        return ((ViewGroup) menubar().getChildAt(0)).getChildAt(position).findViewById(R.id.button);
    }

    @Test
    public void startsOnTheSearchScreenWithTheActionBar() {
        startApp();
        assertTrue(shown() instanceof SearchBaseFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_finder).getVisibility());
        assertEquals(View.GONE, MainActivity.playerwindow.getVisibility());
    }

    @Test
    public void aTypedTermShowsItsResultsAndIsSavedFirst() throws Exception {
        // The history already holds cat, so the save below shows that a new term goes in front of
        // older ones.
        history("cat※");
        startApp();
        search("piano");
        assertEquals("piano※cat※", saved());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_finder).getVisibility());
        assertEquals(40, list().getAdapter().getCount());

        // The first four rows cover the cases the row layout tells apart: a live broadcast, an
        // upcoming one, a playlist and a plain video. A live row hides its duration.
        View live = row(0);
        assertEquals("Evening news live", text(live, R.id.tv_title));
        assertEquals("現場直播", text(live, R.id.tv_live));
        assertFalse(shown(live, R.id.tv_duration));
        View upcoming = row(1);
        assertEquals("直播尚未開始", text(upcoming, R.id.tv_live));
        View playlist = row(2);
        assertTrue(shown(playlist, R.id.tv_playlist));
        View video = row(3);
        assertEquals("Piano lesson 1", text(video, R.id.tv_title));
        assertEquals("2020-02-02 更新", text(video, R.id.tv_publish));
        assertEquals("9分13秒", text(video, R.id.tv_duration));
        assertFalse(shown(video, R.id.tv_live));
        assertFalse(shown(video, R.id.tv_playlist));
        assertFalse(shown(video, R.id.tv_viewed));
        ImageView thumbnail = video.findViewById(R.id.thumbnail);
        // The thumbnail is set after the row is shown, so the test waits for a bitmap before it
        // checks the width.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        // searching a saved term again moves it to the front without a second copy
        search("cat");
        assertEquals("cat※piano※", saved());
    }

    @Test
    public void anEmptyTermShowsTheToastAndSavesNothing() {
        startApp();
        // Clicking search with nothing typed only shows the toast: nothing is saved and the list
        // of terms stays in view.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals("請輸入要搜尋的影音", ShadowToast.getTextOfLatestToast());
        assertEquals("", saved());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
    }

    @Test
    public void savedTermsAreListedSearchedRemovedAndSwitchedInTheMenuBar() throws Exception {
        history("cat※piano※dog※");
        startApp();
        // Three saved terms give four rows, and row 2 holds piano. So the terms start at row 1 in
        // saved order, and row 0 is something other than a term.
        assertEquals(4, list().getAdapter().getCount());
        assertEquals("piano", text(row(2), R.id.tv_term));

        // a tap on a saved term searches it
        list().performItemClick(row(2), 2, 2);
        // performItemClick takes the row view, its position and its id. The results come later, so
        // the test waits for the count to reach 40.
        waitFor(() -> list().getAdapter().getCount() == 40);
        assertEquals("Evening news live", text(row(0), R.id.tv_title));
        // After the search the bar has four entries for three saved terms.
        assertEquals(4, ((ViewGroup) menubar().getChildAt(0)).getChildCount());

        // the menu bar switches terms, and its entry 0 returns to the list of terms
        menuEntry(1).performClick();
        // The count alone could still match a list of another term, so the first title must also
        // show that the list now belongs to the new term.
        waitFor(() -> list().getAdapter().getCount() == 4 && text(row(0), R.id.tv_title).equals("Best cat videos"));
        menuEntry(0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        assertEquals("cat", text(row(1), R.id.tv_term));

        // remove drops one term and keeps the others as they were saved
        row(1).findViewById(R.id.btn_remove).performClick();
        // Row 1 held cat, so only cat leaves the saved string and piano and dog keep their order.
        assertEquals("piano※dog※", saved());
        assertEquals(3, list().getAdapter().getCount());
        // The rows below the removed one move up, so piano, which followed cat, is now row 1.
        assertEquals("piano", text(row(1), R.id.tv_term));
    }

    @Test
    public void nearTheEndTheNextPageOfTheSameTermIsAppended() throws Exception {
        startApp();
        search("piano");
        assertEquals(40, list().getAdapter().getCount());
        // back on the list of terms, its scrolling loads no further page of the term
        Object fetch = ((SearchBaseFragment) shown()).asynctask;
        menuEntry(0).performClick();
        // Idling the main looper for 100 ms lets any work posted by the switch run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(fetch, ((SearchBaseFragment) shown()).asynctask);
        menuEntry(1).performClick();
        waitFor(() -> list().getAdapter().getCount() == 40);

        // the list scrolls near its end: the page comes off the UI thread, the list grows on it
        SearchBaseFragment screen = (SearchBaseFragment) shown();
        String token = screen.nextToken;
        // The list's scroll listener is read by reflection and called as if rows 35 to 39 were on
        // screen: first visible 35, 5 visible, 40 in all, so the last row is showing.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list(), "mOnScrollListener").onScroll(list(), 35, 5, 40);
        // nextToken changes once the next page has arrived off the UI thread, so this waits for
        // that before looking at the list.
        waitForBackground(() -> !Objects.equals(token, screen.nextToken));
        // foundlist still holds 40 here, which shows the new rows are added in a later step on the
        // UI thread.
        assertEquals(40, screen.foundlist.size());
        // The next page adds 8 rows: 40 + 8 = 48.
        waitFor(() -> list().getAdapter().getCount() == 48);
        for (int i = 0; i < 48; i++) {
            View row = row(i);
            // Each row, the appended ones as well, must name the term in its title or description,
            // so the next page was fetched for the same term.
            String all = (text(row, R.id.tv_title) + text(row, R.id.tv_desc)).toLowerCase();
            assertTrue(all, all.contains("piano"));
        }
        assertEquals("Piano lesson 45", text(row(47), R.id.tv_title));
    }

    @Test
    public void theInfoButtonOpensTheDialogOfAResult() throws Exception {
        startApp();
        search("piano");
        // Row 3 is the plain video from the first test.
        row(3).findViewById(R.id.btn_info).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
        ImageView thumbnail = (ImageView) content.getChildAt(0);
        String text = ((TextView) content.getChildAt(1)).getText().toString();
        // The dialog text is the title, a blank line, the description, a blank line, then a
        // channel label and the channel name on its own line.
        assertEquals("Piano lesson 1\n\nStep 1 of the beginner piano course.\n\n影片所在頻道：\nKeys Studio", text);
        // The thumbnail is child 0 of the dialog's layout and is set after the dialog opens.
        waitFor(() -> thumbnail.getDrawable() != null);

        // The negative button closes the dialog and starts an ACTION_VIEW intent for the video's
        // watch address.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.youtube.com/watch?v=piano01", opened.getDataString());
    }
}
