/*
 * Exercises the ad library inside the running app under Robolectric: the bottom banner, the
 * floating ad, the pre-roll video view, the tracker and a direct web service call. The two
 * listeners record each callback by name in the shared static calls list. A test that checks calls
 * clears it first and then compares what was called and in which order. Tracking is checked
 * through ads.trackHits, the queries that reached the ad server's tracking address. Many steps
 * wait with waitFor because loads, images and tracking requests finish after the call that starts
 * them.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sellato.ytfind.AppTestBase;
import com.sellato.ytfind.MainActivity;
import com.velvozo.ad.Analytics.VelvoZoAnalytics;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdBottomListener;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.PreRollViewLinstener;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdLibraryTest extends AppTestBase {

    /** Records every callback of a listener by name. */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Both listeners record the same four names, so calls shows which kind of event fired but not
     * which view fired it. calls is a CopyOnWriteArrayList, so it can be added to from any thread
     * while the test reads it.
     */
    static final AdBottomListener bottomListener = new AdBottomListener() {
        public void OnAdBottomLoadFail() { calls.add("fail"); }
        public void OnAdBottomLoadSuccess() { calls.add("success"); }
        public void OnAdBottomClick() { calls.add("click"); }
        public void OnAdBottomClose() { calls.add("close"); }
    };

    static final AdMaglevListener maglevListener = new AdMaglevListener() {
        public void onFailToAdMaglev() { calls.add("fail"); }
        public void onSuccessToAdMaglev() { calls.add("success"); }
        public void onClickToAdMaglev() { calls.add("click"); }
        public void onCloseToAdMaglev() { calls.add("close"); }
    };

    @Test
    public void theBannerLoadsShowsClicksClosesTracksAndReportsFailure() throws Exception {
        // Clearing both lists first keeps records of earlier tests out of the checks below.
        calls.clear();
        ads.trackHits.clear();
        startApp();
        AdBottomView banner = MainActivity.mAdView;
        // The app's banner loads its first ad on start. Waiting for the third-party impression as
        // well as the single child means the tracking of that load has gone out.
        waitFor(() -> banner.getChildCount() == 1 && ads.trackHits.contains("e=3rd-imp"));
        // The library's own impression carries zone 1001.
        assertTrue(ads.trackHits.contains("e=imp&z=1001&d=2"));
        // the view loads a second ad; a click tracks that one alone
        banner.getAd(1001);
        // Two third-party impressions in all show the second load was tracked again, and one child
        // shows the old view was replaced rather than joined.
        waitFor(() -> banner.getChildCount() == 1 && Collections.frequency(ads.trackHits, "e=3rd-imp") == 2);
        WebView web = (WebView) banner.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Banner ad"));

        // The listener is set only now, so the load callbacks above are not recorded and calls
        // holds only what follows.
        banner.setOnAdBottomViewListener(bottomListener);
        // onPageFinished is called by hand as the page's end; the banner then has three children:
        // the web view, the icon at 1 and the close control at 2.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(3, banner.getChildCount());
        // the icon comes off the UI thread and is set on it
        ImageView icon = (ImageView) banner.getChildAt(1);
        // The icon is downloaded on the banner's executorService, read by reflection. Shutting it
        // down and awaiting it lets the download finish, yet the drawable stays null until the UI
        // thread runs the update that sets it.
        ExecutorService downloads = ReflectionHelpers.getField(banner, "executorService");
        downloads.shutdown();
        assertTrue(downloads.awaitTermination(15, TimeUnit.SECONDS));
        assertNull(icon.getDrawable());
        waitFor(() -> icon.getDrawable() != null);
        // Returning true means the banner takes the link itself and starts an activity for the
        // address instead of loading it in the web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/banner"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.example.com/banner", opened.getDataString());
        waitFor(() -> ads.trackHits.contains("e=3rd-click"));
        // A countdown queued on AsyncTask.SERIAL_EXECUTOR runs only after the tasks queued before
        // it. Once it fires, any click tracking queued there has run, and the count of one shows a
        // single click hit, for the second ad only.
        CountDownLatch tracked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tracked::countDown);
        assertTrue(tracked.await(15, TimeUnit.SECONDS));
        assertEquals(1, Collections.frequency(ads.trackHits, "e=3rd-click"));
        assertEquals(List.of("click"), calls);

        // Child 2 is the close control: a click removes all three children and reports close after
        // click.
        banner.getChildAt(2).performClick();
        assertEquals(0, banner.getChildCount());
        assertEquals(List.of("click", "close"), calls);

        // an unknown zone fails; debug logging follows the flag
        AdBottomView quiet = new AdBottomView(activity);
        // Zone 9999 has no ad. With the debug flag false, nothing is logged under the library's
        // debug tag.
        quiet.getAd(9999, false);
        assertTrue(ShadowLog.getLogsForTag("VelvoZo-Debug-Log").isEmpty());
        AdBottomView other = new AdBottomView(activity);
        other.setOnAdBottomViewListener(bottomListener);
        other.getAd(9999, true);
        // Only the second view has the listener, so the fail recorded here comes from it, and its
        // true flag turns the debug log on.
        waitFor(() -> calls.contains("fail"));
        assertFalse(ShadowLog.getLogsForTag("VelvoZo-Debug-Log").isEmpty());
    }

    @Test
    public void theFloatingAdShowsDragsClicksAndCloses() throws Exception {
        startApp();
        // The test waits until the app reports its floating ad loaded before it shows the ad.
        waitFor(() -> MainActivity.fullad_loaded);
        AdMaglev maglev = MainActivity.mInterstitialAd;
        // The container is made visible so that the close step can be seen to hide it again.
        MainActivity.fulladcontainer.setVisibility(View.VISIBLE);
        ads.trackHits.clear();
        maglev.show();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The children have fixed ids: 2 is the ad image and 1 is a second image, and both must
        // have drawables once the ad is shown.
        ImageView ad = maglev.findViewById(2);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ad.getDrawable()).getBitmap());
        assertNotNull(((ImageView) maglev.findViewById(1)).getDrawable());
        // Showing the floating ad tracks an impression for zone 1002.
        waitFor(() -> ads.trackHits.contains("e=imp&z=1002&d=2"));

        // a drag of more than five moves places the popup where the finger went
        long now = SystemClock.uptimeMillis();
        // The finger goes down at (10, 10), moves six times, each 20 further along both axes from
        // (10, 100), and is lifted at (130, 220).
        maglev.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 6; i++) {
            maglev.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + 20 * i, 100 + 20 * i, 0));
        }
        maglev.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 130, 220, 0));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup lands at the lift point less the down point: 130 − 10 = 120 and 220 − 10 =
        // 210.
        assertEquals(120, at.x);
        assertEquals(210, at.y);
        // A drag does not count as a click, so no activity was started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A plain click opens the ad's address.
        maglev.performClick();
        assertEquals("https://www.example.com/maglev", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        ViewGroup content = (ViewGroup) maglev.getChildAt(0);
        // The last child of the content is the close control: it dismisses the popup and hides the
        // app's container.
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, MainActivity.fulladcontainer.getVisibility());
    }

    @Test
    public void theFloatingAdPlaysAGifAndReportsAnUnknownZone() throws Exception {
        calls.clear();
        startApp();
        // The two-argument constructor takes a position, here AdMaglev.BOTTOM; zone 1003 is the ad
        // this test plays as a GIF.
        AdMaglev gif = new AdMaglev(activity, AdMaglev.BOTTOM);
        gif.setOnAdMaglevListener(maglevListener);
        gif.getAdMaglev(1003);
        // success comes through the listener once the ad has loaded, before show is called.
        waitFor(() -> calls.contains("success"));
        gif.show();
        GifImageView view = gif.findViewById(2);
        waitFor(() -> view.getDrawable() != null);

        // The one-argument constructor with the unknown zone 9999 reports fail through the same
        // listener.
        AdMaglev none = new AdMaglev(activity);
        none.setOnAdMaglevListener(maglevListener);
        none.getAdMaglev(9999);
        waitFor(() -> calls.contains("fail"));
    }

    @Test
    public void thePreRollRunsToTheContentWithItsMuteButtonOrFails() throws Exception {
        calls.clear();
        startApp();
        // A bare FrameLayout becomes the content view, so the pre-roll can be attached and
        // detached on its own.
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        // The number of content observers on the system settings is taken before the view exists,
        // so the end of the test can check that the view leaves none behind.
        int observers = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).size();
        final PreRollAdView preroll = new PreRollAdView(activity);
        host.addView(preroll);
        preroll.setOnPreRollViewLoaded(new PreRollViewLinstener() {
            public void onFailedToPreRollAd() { calls.add("fail"); }
            // The children are checked at the moment play starts. Because setIsVolume(true) is
            // set, the mute button is already there, and "mute button" follows "start".
            public void onStartPlayVideo() {
                calls.add("start");
                for (int i = 0; i < preroll.getChildCount(); i++) {
                    if (preroll.getChildAt(i) instanceof ImageButton) calls.add("mute button");
                }
            }
        });
        preroll.setIsVolume(true);
        // The tag is a zone number here; setAdPlay starts the ad for the given activity.
        preroll.setAdTagUrl("1004");
        preroll.setAdPlay(activity);
        waitFor(() -> calls.contains("start"));
        assertEquals(List.of("start", "mute button"), calls);
        // Once the content starts, the pre-roll view is hidden.
        assertEquals(View.GONE, preroll.getVisibility());

        calls.clear();
        // An empty tag fails, and only fail is reported, with no start.
        preroll.setAdTagUrl("");
        preroll.setAdPlay(activity);
        waitFor(() -> calls.contains("fail"));
        assertEquals(List.of("fail"), calls);

        calls.clear();
        preroll.setAdTagUrl("1005");
        preroll.setAdPlay(activity);
        waitFor(() -> calls.contains("start"));

        // its volume observer goes with the view
        host.removeView(preroll);
        assertEquals(observers, shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void theTrackerSendsItsUrlWithTheAdvertisingIdAndLocation() throws Exception {
        // The default ProxySelector is swapped for one that records every URI it is asked about
        // and connects directly. The tracker's request can then be seen by its address, and the
        // old selector is put back in finally.
        final List<URI> opened = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                opened.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            // Clearing the cached advertising id and device info makes sendTracker fill them
            // again.
            TrackerInfo.advertisingStr = "";
            TrackerInfo.dDeviceDo = null;
            VelvoZoAnalytics.sendTracker(RuntimeEnvironment.getApplication(), "77");
            // The expected address carries adid=0, lbs=0,0 and the zone 77 passed in.
            URI tracker = URI.create("https://cft.adtrack.example/dmp/sdkcfcht?adid=0&lbs=0,0&z=77");
            waitFor(() -> opened.contains(tracker));
            assertEquals("0", TrackerInfo.advertisingStr);
            // sendTracker also leaves the device info filled, with appID in the key=value form
            // DeviceInfo uses.
            assertEquals("appid=com.sellato.ytfind", TrackerInfo.dDeviceDo.appID);
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void webServiceConnectPostsTheFormAndHandsTheParsedAdToTheHandler() throws Exception {
        // Each message is copied with Message.obtain because the Looper recycles the original once
        // handleMessage returns.
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        // WebServiceFuncDO is an inner class, so it is made through a WebServiceDO instance.
        WebServiceDO.WebServiceFuncDO request = new WebServiceDO().new WebServiceFuncDO();
        request.WebServiceUrl = ads.base() + "/app.json";
        request.FuncName = "";
        request.lstParams.add(new BasicNameValuePair("z", "1002"));
        request.ParserType = WebServiceDO.ParserType.ParserAd;
        new WebServiceConnect(RuntimeEnvironment.getApplication(), handler).execute(request);
        // Two messages arrive, and the test reads only the second. On success its what is 1 and
        // obj is the parsed ResultDO.
        waitFor(() -> messages.size() == 2);
        assertEquals(1, messages.get(1).what);
        WebServiceDO.ResultDO ad = (WebServiceDO.ResultDO) messages.get(1).obj;
        assertEquals("1", ad.result);
        assertEquals(18, ad.item.bannerType);
        assertEquals(ads.base() + "/files/ad.png", ad.item.bannerImage);
        // These values come from the zone's served JSON, with the server's base put in for the
        // image address.
        assertEquals("1002:5002", ad.item.p);

        // a reply that is no JSON reaches the handler as a failure
        messages.clear();
        // The PNG file is fetched in place of the service, so parsing fails and the second message
        // carries what 0.
        request.WebServiceUrl = ads.base() + "/files/ad.png";
        new WebServiceConnect(RuntimeEnvironment.getApplication(), handler).execute(request);
        waitFor(() -> messages.size() == 2);
        assertEquals(0, messages.get(1).what);
    }
}
