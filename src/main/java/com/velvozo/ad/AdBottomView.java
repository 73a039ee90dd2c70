/*
 * Loads a banner ad for a numbered zone, shows it as HTML in a WebView inside this layout, and
 * reports impressions, viewability, clicks and errors to tracking URLs. getAd starts an
 * AdManage.AdRequest, and its callback passes the parsed result to setAdResult, which tells the
 * listener whether a usable banner arrived. The ad is shown either right away (after setAutoShow)
 * or on a later show() call. setAdView sizes and adds the WebView, then fires impression tracking,
 * arms a one-shot viewability check and fetches third-party URLs. Page clicks open a browser
 * intent and fire click tracking, including the third-party click URLs saved in
 * clickTrackUrlArray.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvozo.ad.Listener.AdBottomListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listener callbacks come from three places: OnAdBottomLoadSuccess or OnAdBottomLoadFail from the
 * request result, OnAdBottomClick after a click opens an activity, and OnAdBottomClose from the
 * close button.
 */
public class AdBottomView extends RelativeLayout {
    private final String TAG = "VelvoZo-Debug-Log";

    /**
     * Set only by the two-argument getAd, and it stays set for later calls; Show_Log writes
     * nothing while it is false.
     */
    private boolean outputDebugInfo = false;

    private AdBottomListener mListener;
    /**
     * Replaced by requestAd and again by setThirdPartyTrackUrl, so once an ad is shown this refers
     * to the third-party request, not the ad request.
     */
    private AdManage.AdRequest adRequest;
    /**
     * Assigned before the result code is checked, so it also holds responses that were reported as
     * failures; show, setAdView, the tracking builders and the error reports all read it.
     */
    private WebServiceDO.ResultDO resultDO;
    /**
     * Created on the first icon download and reused for later ones.
     */
    private ExecutorService executorService;
    /**
     * Device parameters, built on the first setFeedbackTrack call and then kept for the life of
     * the view.
     */
    private DeviceInfo.DeviceFeedback feedbackStr;
    private ArrayList<String> clickTrackUrlArray;

    private int Zone;

    /**
     * Stays "0" until a request callback supplies an id; it goes into every tracking URL and error
     * report.
     */
    private String Adid;

    /**
     * getScreen fills these fields and the two ad size fields; before setAdView runs they are
     * zero, or 1.0 for density.
     */
    private float screen_density = 1.0f;
    private int screen_w, screen_h;
    private int ad_w, ad_h;

    /**
     * Once true it cannot be cleared; while true, show() does nothing because loaded HTML ads are
     * added as soon as they arrive.
     */
    private boolean autoShow = false;

    /**
     * All three constructors set the same defaults, so a view created in code and one inflated
     * from XML start in the same state.
     */
    public AdBottomView(Context context) {
        super(context);
        Adid = "0";
        screen_w = screen_h = 0;
        adRequest = null;
        resultDO = null;
        executorService = null;
        feedbackStr = null;
        clickTrackUrlArray = new ArrayList<String>();
    }

    public AdBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Adid = "0";
        screen_w = screen_h = 0;
        adRequest = null;
        resultDO = null;
        executorService = null;
        feedbackStr = null;
        clickTrackUrlArray = new ArrayList<String>();
    }

    public AdBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Adid = "0";
        screen_w = screen_h = 0;
        adRequest = null;
        resultDO = null;
        executorService = null;
        feedbackStr = null;
        clickTrackUrlArray = new ArrayList<String>();
    }

    public void setOnAdBottomViewListener(AdBottomListener listener) {
        mListener = listener;
    }

    /**
     * Each call replaces the zone and starts a new request, which first removes any ad already
     * shown.
     */
    public void getAd(int zone) {
        this.Zone = zone;
        requestAd();
    }

	/**
	 * Debug logging follows isOutputDebugInfo.
	 */
	public void getAd(int zone, boolean isOutputDebugInfo) {
		// Assigned before the request starts so that logging during the load already follows the
		// new setting.
		outputDebugInfo = isOutputDebugInfo;
		this.getAd(zone);
		Show_Log("Get Ad.");
	}

    /**
     * Clearing the children first drops the previous WebView, close button and icon before a new
     * result can add its own.
     */
    private void requestAd() {
        removeAllViews();
        adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(Zone));
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO resultDO, String adid) {
                Show_Log("Request get ad json.");
                // Adid is stored before setAdResult because an auto-shown ad builds its tracking
                // URLs from it straight away.
                Adid = adid;
                setAdResult(resultDO);
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem) {

            }

            @Override
            public void getOnRequestErrorURL(String s) {
                // A request error is reported to the listener the same way as an empty or rejected
                // result.
                Show_Log("Request get ad error.");
                if (mListener != null) {
                    mListener.OnAdBottomLoadFail();
                }
            }
        });
        adRequest.execute();
    }

    /**
     * Chooses among the outcomes: a null result or a result code of "0" fails; otherwise the
     * banner type decides. For example, result "1" with bannerType 38 succeeds, 1000 also
     * succeeds, and 40 fails.
     */
    private void setAdResult(WebServiceDO.ResultDO resultDO) {
        if (resultDO != null) {
            Show_Log("Get result success.");
            Show_Log(AdManage.AdRequest.jsonValue);
            this.resultDO = resultDO;
            if (resultDO.result.equals("0")) {
                Show_Log("Find ad Fail.");
                if (mListener != null) {
                    mListener.OnAdBottomLoadFail();
                }
            } else {
            	// Only these banner types, plus the 1000 branch below, count as a loaded ad; any
            	// other type is reported as a load failure.
            	int[] bannerTypes = {37, 38, 39, 44};
            	int bannerType  = this.resultDO.item.bannerType;
                if (ArrayUtils.contains(bannerTypes, bannerType)) {
                    Show_Log("Find ad success.");
                    if (mListener != null) {
                        mListener.OnAdBottomLoadSuccess();
                    }
                    // With autoShow set, only a mediaType of "html" (case ignored) is displayed;
                    // other media types are reported as loaded but never added.
                    if (autoShow) {
                        if (this.resultDO != null) {
                            if (this.resultDO.item.mediaType.toLowerCase().equals("html")) {
                                setAdView(buildTypeWebView(this.resultDO.item));
                            }
                        }
                    }
                } else if (bannerType == 1000) {
                    // Handled like the listed types; only the log text differs.
                    Show_Log("Find temp ad success.");
                    if (mListener != null) {
                        mListener.OnAdBottomLoadSuccess();
                    }
                    if (autoShow) {
                        if (this.resultDO != null) {
                            if (this.resultDO.item.mediaType.toLowerCase().equals("html")) {
                                setAdView(buildTypeWebView(this.resultDO.item));
                            }
                        }
                    }
                } else {
                    Show_Log("Find ad Fail.");
                    if (mListener != null) {
                        mListener.OnAdBottomLoadFail();
                    }
                }
            }
        }else {
            if (mListener != null) {
                mListener.OnAdBottomLoadFail();
            }
            Show_Log("Get result fail.");
        }
    }

    /**
     * Must be called before the response arrives to affect that response, because setAdResult
     * checks the flag only once, when the result comes in.
     */
    public void setAutoShow() {
        autoShow = true;
    }

    /**
     * Does nothing when no result has arrived, when autoShow is set, or when the media type is not
     * HTML. Each call that passes these checks builds and adds a new WebView.
     */
    public void show() {
        if (this.resultDO != null && !autoShow) {

            if (this.resultDO.item.mediaType.toLowerCase().equals("html")) {
                Show_Log("Ad show.");
                setAdView(buildTypeWebView(this.resultDO.item));
            }
        }
    }

    /**
     * The ad takes the full screen width with a 16:9 height (0.5625). For example, 1080x1920 gives
     * 1080x607. When that height would exceed the screen, the width is halved: 2400x1000 first
     * gives 2400x1350, then 1200x675.
     */
    private void getScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        ad_w = dm.widthPixels;
        ad_h = (int) (ad_w * 0.5625f);
        screen_w = dm.widthPixels;
        screen_h = dm.heightPixels;
        screen_density = dm.density;
        if (ad_h > screen_h) {
            ad_w = (int) (ad_w * 0.50);
            ad_h = (int) (ad_w * 0.5625f);
        }
        Show_Log("Screen Width: " + String.valueOf(screen_w) + ", Height: " + String.valueOf(screen_h) + ", Density: " + String.valueOf(screen_density));
        Show_Log("AD Width: " + String.valueOf(ad_w) + ", Height: " + String.valueOf(ad_h));
    }

    private void Show_Log(String msg) {
		// Logging is at info level under TAG and only while outputDebugInfo is true.
		if (outputDebugInfo) {
			Log.i(TAG, "*** " + msg + " ***");
		}
    }

    /**
     * Builds a transparent WebView with JavaScript and DOM storage enabled so the ad markup can
     * run its scripts, with the cache cleared first. Every navigation is intercepted, and the icon
     * and close button are added only after the page finishes loading.
     */
    private View buildTypeWebView(WebServiceDO.ItemDO item) {
        WebView webView = new WebView(getContext());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Remote inspection of the WebView is turned on only when the host app is built
        // debuggable.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Tags requests from this view by appending a suffix to the default user agent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "/VelvoZo SDK Dev");

        //WebSettings
        webView.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport, this scales the page to fit the view width.
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after the load so the overlays are added after the WebView, which is
                // already a child and carries the id their rules refer to.
                setIcon(view);
                setCloseButton(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL keeps the WebView from navigating away from the ad;
                // any non-empty URL is handled as a click instead.
                if (url != null && url.length() > 0) {
                    onClickAd(url);
                }
                return true;
            }
        });

        String html = item.bannerImage;
        // The check is case-sensitive: markup holding "<META" but not "<meta" is treated as a
        // snippet and wrapped.
        if (html.contains("<meta")) {
            webView.loadData(html, "text/html; charset=utf8", "UTF-8");
        } else {
            // wrap a bare script snippet in a minimal page
            webView.loadData("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; }  </style></head><body><script>"
                    + html + "</script></body></html>", "text/html; charset=utf8", "UTF-8");
        }

        // Id 1 is the anchor for the ALIGN_RIGHT, ALIGN_TOP and ALIGN_BOTTOM rules in
        // setCloseButton and setIcon.
        webView.setId(1);
        return webView;
    }

    /**
     * Order matters here. getScreen must run before addView so that ad_w and ad_h are set, and
     * setFeedbackTrack(1) runs first so that feedbackStr exists before velvozoDMP_URL reads it.
     */
    private void setAdView(View adView) {
        // A null view adds nothing and fires no tracking. Otherwise it sends the impression pixels
        // (type 1 with the item's pixel, type 2, the imp URL from velvozoDMP_URL, type 6), then
        // arms viewability and starts the third-party fetch.
        if (adView != null) {
            getScreen();
            this.addView(adView, new LayoutParams(ad_w, ad_h));
            // Raises this whole layout above its siblings in the parent, so the ad is drawn on
            // top.
            this.bringToFront();
            this.setFeedbackTrack(1, this.resultDO.item.impTarck);
            this.setFeedbackTrack(2, "");
            this.velvozoDMP_URL(1);
            this.setFeedbackTrack(6, "");
            this.setActiveViewLog();
            this.setThirdPartyTrackUrl();
        }
    }

    /**
     * Builds one tracking URL by type. Type 1 appends to the given pixel. Types 2 and 3 fill
     * server templates with p (colons turned to commas, so "12:34" becomes "12,34"), Adid and
     * device fields. Type 4 uses p, type 5 extends an error pixel, and type 6 uses a hash of Adid.
     * Any other type sends trackPixel as given.
     */
    private void setFeedbackTrack(int feedbackType, String trackPixel) {
        // Built once and reused, so every tracking type after the first shares one device
        // snapshot.
        if (feedbackStr == null) {
            feedbackStr = new DeviceInfo().getFeedbackParameter(getContext());
        }
        try {
            String tempTrack = trackPixel;
            if (feedbackType == 1) {
                tempTrack = trackPixel + "&d=2";
            } else if (feedbackType == 2) {
                tempTrack = MessageFormat.format(WebServiceDO.SERVER_FEEBACK_ELAND_1_URL,
                        this.resultDO.item.p.replace(":", ","), Adid, "0,0", feedbackStr.strBrandNoKey, feedbackStr.strOsVerNoKey, feedbackStr.strNetWorkNoKey, feedbackStr.strTcnNoKey);
            } else if (feedbackType == 3) {
                tempTrack = MessageFormat.format(WebServiceDO.SERVER_FEEBACK_ELAND_2_URL,
                        this.resultDO.item.p.replace(":", ","), Adid, "0,0", feedbackStr.strBrandNoKey, feedbackStr.strOsVerNoKey, feedbackStr.strNetWorkNoKey, feedbackStr.strTcnNoKey);
            } else if (feedbackType == 4) {
                tempTrack = MessageFormat.format("https://ad.holmesmind.com/adserver/av?p={0}&type=1", this.resultDO.item.p);
            } else if (feedbackType == 5) {
                tempTrack = trackPixel + "&z=" + Zone + "&anid=" + Adid + "&" + feedbackStr.strAppid + "&sdk=" + WebServiceDO.VERSION + "&" + feedbackStr.strOsVer;
            } else if (feedbackType == 6) {
                tempTrack = MessageFormat.format(WebServiceDO.SERVER_FEEBACK_CHNGHWA_URL, AdManage.setCHTHashid36(Adid), Adid, "953616");
            }//end if
            this.onTrackUrl(tempTrack);
        } catch (NullPointerException ne) {
            String url = MessageFormat.format("https://t.holmesmind.com/e?p={0}&errorType={1}", "0", "7");
            url += "&lineNum=2" + "&exception=" + "NullPointerException" ;
            this.setFeedbackTrack(5, url);
        }
        // Logged on both the normal path and the error path.
        Show_Log("FeebackTrack_Type(" + feedbackType + ")");
    }

    /**
     * Checks on each layout pass whether the ad is in view. The Handler is bound to the looper of
     * the thread that called this method, so the delayed ping runs on that thread.
     */
    private void setActiveViewLog() {
        final Handler mHandler = new Handler();
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect viewport = new Rect();
                getGlobalVisibleRect(viewport);
                // The target area is the screen inset by half the ad size on each side. With a
                // 1080x1920 screen and a 1080x607 ad, that is a vertical segment at x=540 from
                // y=303 to y=1617, which the view's visible rectangle must overlap.
                int screen_w_border = screen_w - (ad_w / 2);
                int screen_h_border = screen_h - (ad_h / 2);
                Rect AdArea = new Rect(ad_w / 2, ad_h / 2, screen_w_border, screen_h_border);

                if (getVisibility() == VISIBLE && isShown() && AdArea.intersect(viewport)) {
                    activeViewLog(mHandler);
                    // The listener removes itself after the first pass that qualifies, so each
                    // shown ad sends at most one viewability ping.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void activeViewLog(final Handler mHandler) {
        // The type 4 ping is sent 1000 ms after the view first qualifies.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFeedbackTrack(4, "");
            }
        }, 1000);
    }

    /**
     * Each call uses a new feebackURL sender tagged with the current Adid and Zone, and an empty
     * URL is skipped.
     */
    private void onTrackUrl(String url) {
        AdManage.feebackURL feebackURL = new AdManage.feebackURL();
        feebackURL.setAdid(Adid);
        feebackURL.setZoneId(String.valueOf(Zone));
        if (url.length() != 0 && url.length() >= 1) {
            feebackURL.execute(url);
        }

    }

    /**
     * Builds the DMP query: p with commas, adid, location, OS, app, SDK version, brand, OS
     * release, network and one more device field, then sends it as an impression for 1 and as a
     * click for any other value. Type 2 comes only from onClickAd, after setAdView has already
     * created feedbackStr.
     */
    private void velvozoDMP_URL(int impClick_type) {
        if (feedbackStr != null) {
            feedbackStr = new DeviceInfo().getFeedbackParameter(getContext());
        }
        String p = "&p=" + this.resultDO.item.p.replace(":", ",");
        String adid = "&adid=" + this.Adid;
        String lat = feedbackStr.strLatNoKey;
        String lng = feedbackStr.strLngNoKey;
        String locationDate;
        // When either coordinate is null or shorter than five characters, the location is "0,0";
        // otherwise the first four characters of each value are dropped before they are joined.
        if (lat == null || lng == null || lat.length() < 5 || lng.length() < 5) {
            locationDate = "&gl=0,0";
        } else {
            lat = lat.substring(4);
            lng = lng.substring(4);
            locationDate = "&gl=" + lat + "," + lng;
        }//end if

        // The format string has eleven %s slots, one for each part listed after it, in that order.
        String extraData = String.format("%s%s%s%s%s%s%s%s%s%s%s",
                "&DMP_TYPE=APP", p, adid, locationDate, "&os=Android", "&" + feedbackStr.strAppid,
                "&sdk=" + WebServiceDO.VERSION, "&brand=" + feedbackStr.strBrandNoKey,
                "&release=" + feedbackStr.strOsVerNoKey, "&nt=" + feedbackStr.strNetWorkNoKey,
                "&" + feedbackStr.strTcn);

        if (impClick_type == 1) {
            onTrackUrl("https://cft.holmesmind.com/dmp/sdk?track_type=imp" + extraData);
        } else {
            onTrackUrl("https://cft.holmesmind.com/dmp/sdk?track_type=click" + extraData);
        }
    }

    /**
     * Opens the clicked URL as a browsable ACTION_VIEW intent. Clearing the component and selector
     * leaves resolution to normal intent matching. NEW_TASK lets the start succeed from a
     * non-Activity context. Click tracking and OnAdBottomClick run only after startActivity
     * returns without throwing.
     */
    private void onClickAd(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            this.setFeedbackTrack(3, "");
            this.velvozoDMP_URL(2);
            this.setThirdPatryClickTrackUrl();
            if (mListener != null) {
            	mListener.OnAdBottomClick();
            }
        } catch (ActivityNotFoundException e) {
            AdManage appinfoClass = new AdManage();
            if (String.valueOf(Zone).length() < 1) { Zone = 0; }
            // An empty Adid is reported as "0".
            if (Adid.length() < 1) { Adid = "0"; }
            String model = DeviceInfo.getDeviceName();
            model = (model == null || model.length() < 1) ? "No Data" : model;
            String OS_Version = android.os.Build.VERSION.RELEASE;
            OS_Version = (OS_Version == null || OS_Version.length() < 0) ? "No Data" : OS_Version;
            String exceptionMessage = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Adid, resultDO.item.p, WebServiceDO.VERSION, model, OS_Version);
            // The stack trace is printed into an in-memory writer so it can be added to the report
            // text.
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charArrayWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            exceptionMessage = String.format("%s\n%s", exceptionMessage, charArrayWriter.toString());
            appinfoClass.sendException(String.valueOf(Zone), Adid, exceptionMessage, "ActivityNotFoundException");

        } catch (Exception e) {
            AdManage appinfoClass = new AdManage();
            if (String.valueOf(Zone).length() < 1) { Zone = 0; }
            if (Adid.length() < 1) { Adid = "0"; }
            String model = DeviceInfo.getDeviceName();
            model = (model == null || model.length() < 1) ? "No Data" : model;
            String OS_Version = android.os.Build.VERSION.RELEASE;
            OS_Version = (OS_Version == null || OS_Version.length() < 0) ? "No Data" : OS_Version;
            String exceptionMessage = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Adid,resultDO.item.p, WebServiceDO.VERSION, model, OS_Version);
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charArrayWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            exceptionMessage = String.format("%s\n%s", exceptionMessage, charArrayWriter.toString());
            appinfoClass.sendException(String.valueOf(Zone), Adid, exceptionMessage, "Exception");
        }
    }

    /**
     * Adds a square close button at the top-right corner of the WebView. Its side is 10% of ad_w,
     * so 108 px for a 1080 px ad. A tap removes every child (ad, icon and button) and then tells
     * the listener.
     */
    private void setCloseButton(View webView) {
        if (getContext() != null) {
            ImageView mCloseButton = new ImageView(getContext());
            mCloseButton.setImageBitmap(AdImage.dialogClose());
            mCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAllViews();
                    if (mListener != null) {
                    	mListener.OnAdBottomClose();
                    }
                }
            });

            int p = (int) (ad_w * 0.10);
            RelativeLayout.LayoutParams RLP = new LayoutParams(p, p);
            RLP.addRule(ALIGN_RIGHT, webView.getId());
            RLP.addRule(ALIGN_TOP, webView.getId());
            this.addView(mCloseButton, RLP);
        }
    }

    /**
     * Puts the icon at the bottom-right corner of the WebView, with a side of 6% of ad_w: 1080 *
     * 0.06 = 64.8, truncated to 64 px. Nothing is added when the item has no icon.
     */
    private void setIcon(View webView) {
        View icon = getFactoryIcon(resultDO.item);
        if (icon != null) {
            int p = (int) (ad_w * 0.06);
            RelativeLayout.LayoutParams RLP = new LayoutParams(p, p);
            RLP.addRule(ALIGN_RIGHT, webView.getId());
            RLP.addRule(ALIGN_BOTTOM, webView.getId());
            this.addView(icon, RLP);
        }
    }

    /**
     * Returns null only when item.icon is null or there is no context. An image is set only when
     * iconDisplay is "1": an empty icon string uses the built-in logo, any other value is
     * downloaded. With any other iconDisplay value the view is still returned, empty but
     * clickable.
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO item) {
        if (item.icon != null && getContext() != null) {
            ImageView icon = new ImageView(getContext());
            if (item.iconDisplay.equals("1")) {
                if (item.icon.equals("")) {
                    icon.setImageBitmap(AdImage.mfLogo());
                } else {
                    downloadImage(item.icon, icon);
                }
            }

            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tap opens iconUrl; no tracking is sent for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.iconUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AdManage appinfoClass = new AdManage();
                        if (String.valueOf(Zone).length() < 1) {
                            Zone = 0;
                        }
                        if (Adid.length() < 1) {
                            Adid = "0";
                        }
                        String model = DeviceInfo.getDeviceName();
                        model = (model == null || model.length() < 1) ? "No Data" : model;
                        String OS_Version = android.os.Build.VERSION.RELEASE;
                        OS_Version = (OS_Version == null || OS_Version.length() < 0) ? "No Data" : OS_Version;
                        String exceptionMessage = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Adid, resultDO.item.p, WebServiceDO.VERSION, model, OS_Version);
                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter = new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        exceptionMessage = String.format("%s\n%s", exceptionMessage, charArrayWriter.toString());
                        appinfoClass.sendException(String.valueOf(Zone), Adid, exceptionMessage, "ActivityNotFoundException");
                    } catch (Exception e) {
                        AdManage appinfoClass = new AdManage();
                        if (String.valueOf(Zone).length() < 1) {
                            Zone = 0;
                        }
                        if (Adid.length() < 1) {
                            Adid = "0";
                        }
                        String model = DeviceInfo.getDeviceName();
                        model = (model == null || model.length() < 1) ? "No Data" : model;
                        String OS_Version = android.os.Build.VERSION.RELEASE;
                        OS_Version = (OS_Version == null || OS_Version.length() < 0) ? "No Data" : OS_Version;
                        String exceptionMessage = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Adid, resultDO.item.p, WebServiceDO.VERSION, model, OS_Version);
                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter = new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        exceptionMessage = String.format("%s\n%s", exceptionMessage, charArrayWriter.toString());
                        appinfoClass.sendException(String.valueOf(Zone), Adid, exceptionMessage, "Exception");
                    }
                }
            });
            return icon;
        }
        return null;
    }

    private void downloadImage(final String url, final ImageView imageView) {
        // One cached thread pool per view, created on the first download and reused afterwards.
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadImage(url);
                // A failed download leaves the ImageView without an image.
                if (bitmap != null) {
                    // The download runs on the pool thread; the image is set on the UI thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null for an empty URL or any exception, including a stream that BitmapFactory cannot
     * decode. The connection is released in finally on every path.
     */
    private static Bitmap loadImage(final String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            if(url.length() <= 0) return null;
            URL imgUrl = new URL(url);
            conn = (HttpURLConnection) imgUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Returns a query suffix: the device group (TAB unless isTabletDevice says otherwise, then
     * PHN), the OS release, the SDK version and the current Unix time in seconds. The device id is
     * Adid with uoo=0 when Adid is non-null, else ANDROID_ID with uoo=1.
     */
    private String nielsenParameter() {
        String c8_devgrp = "&c8=devgrp,TAB";
        if (!AdManage.isTabletDevice(getContext())) {
            c8_devgrp = "&c8=devgrp,PHN";
        }
        String androidid = android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String c9_devid = "&c9=devid," + androidid;
        String uoo = "&uoo=1";
        if (Adid != null) {
            c9_devid = "&c9=devid," + Adid;
            uoo = "&uoo=0";
        }//end if
        String other = String.format("%s%s%s%s%s%s%s%s", "&c7=osgrp,ANDROID",c8_devgrp,c9_devid,"&c10=plt,MBL"
                , "&c12=apv," + WebServiceDO.VERSION, "&c14=osver," + android.os.Build.VERSION.RELEASE, uoo
                , "&r=" + System.currentTimeMillis() / 1000);
        return other;
    }

    /**
     * Starts a new request whose callback fires third-party impression URLs at once and saves the
     * click URLs. The fetch happens only when the item's thirdPartyTrack is "1" and
     * thirdPartyTrackUrl is non-empty; otherwise the click list stays empty for this ad.
     */
    private void setThirdPartyTrackUrl() {
        // The click URLs of an earlier ad are dropped, so a click tracks this ad alone.
        clickTrackUrlArray.clear();
        adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(Adid));
        adRequest.setValue_p(this.resultDO.item.p);
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO resultDO, String s) {

            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem) {
                if (thirdPartyItem != null) {
                    getThirdPartyImp(thirdPartyItem);
                    getThirdPartyClick(thirdPartyItem);
                }

            }

        @Override
        public void getOnRequestErrorURL(String s) {
            //Do Nothing
        }
    });
    if (resultDO.item.thirdPartyTrack.equals("1")) {
        String jsonUrl = resultDO.item.thirdPartyTrackUrl;
            if (jsonUrl.length() != 0 && jsonUrl.length() >= 1) {
                adRequest.webserviceConnect(jsonUrl, 2);
            }
        }
    }

    private void getThirdPartyImp(WebServiceDO.thirdPartyItem thirdPartyItem) {
        if (thirdPartyItem != null) {
            if (thirdPartyItem.getImp().size() >= 1 && thirdPartyItem.getImp() != null) {
                for (int i = 0; i < thirdPartyItem.getImp().size(); i++) {
                    if (thirdPartyItem.getImp().get(i).length() != 0 && thirdPartyItem.getImp().get(i).length() >= 1) {
                        String impURL = thirdPartyItem.getImp().get(i);
                        int count_imrworldwide = impURL.indexOf(".imrworldwide.com");
                        String indexPixelStr = "";
                        if (count_imrworldwide != -1) {
                            indexPixelStr = impURL.substring(0, count_imrworldwide);
                            if (indexPixelStr.equals("https://secure-cert")) {
                                impURL += nielsenParameter();
                            } else if (indexPixelStr.equals("https://secure-gl")) {
                                impURL += nielsenParameter();
                            } else {
                                impURL = "";
                            }
                        }
                        if (impURL.length() != 0 && impURL.length() >= 1) {
                            this.onTrackUrl(impURL);
                        }
                    }

                }
            }
        }
    }

    /**
     * Click URLs are only collected here; setThirdPatryClickTrackUrl sends them when the ad is
     * clicked.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem thirdPartyItem) {
        if (thirdPartyItem != null) {
            if (thirdPartyItem.getClick().size() >= 1 && thirdPartyItem.getClick() != null) {
                for (int i = 0; i < thirdPartyItem.getClick().size(); i++) {
                    if (thirdPartyItem.getClick().get(i).length() != 0 && thirdPartyItem.getClick().get(i).length() >= 1) {
                        String clickURL = thirdPartyItem.getClick().get(i);
                        // The list holds the click URLs of the ad shown last; a click fires them.
                        clickTrackUrlArray.add(clickURL);
                    }
                }
            }
        }
    }

    /**
     * Sends each stored non-empty click URL once per click, so repeated clicks send them again.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null || clickTrackUrlArray.size() > 0) {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
                    this.onTrackUrl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    /**
     * Removes the shown ad and drops the request reference. resultDO stays set, so without
     * autoShow a later show() can add the ad again.
     */
    public void releaseAd() {
        this.removeAllViews();
        if (adRequest != null) {
            adRequest = null;
        }
    }

}
