/*
 * Shows a pre-roll video ad inside a RelativeLayout using the Google IMA SDK, with a VideoView
 * acting as the SDK's video player. Callers set the zone with setAdTagUrl, may call setIsVolume
 * and set a listener, and then call setAdPlay. setAdPlay builds the player views and the
 * AdsLoader, fetches the advertising id in the background and only then requests the ad. IMA
 * drives playback through the anonymous VideoAdPlayer, which reports progress to registered
 * callbacks from a 250 ms timer. onAdEvent and onAdError react to SDK events: they start the ad,
 * show a mute button, notify the listener and tear the views down. pause and resume let the host
 * suspend and continue the ad, and volume is read and changed on the music stream.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvozo.ad.Listener.PreRollViewLinstener;
import com.velvozo.ad.Listener.VolumeCOListener;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pre-roll video ad view built on the Google IMA SDK.
 */
public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener {
    /**
     * Full VAST tag, built by setAdTagUrl and extended with the adid parameter by getAndid before
     * requestAds uses it.
     */
    private String adTagUrl;
    private ImageButton imageBtn;
    private static String LOGTAG = "ImaMessage";
    private String feedbackUrl;
    private String adUrlResponse;
    private static final String TAG = "CFPreRoll";
    //靜音與解除靜音的圖片
    Bitmap sMuteBitmap;
    /**
     * Like sMuteBitmap, this is scaled to 80 by 80 pixels in muteButton and stays null until that
     * runs.
     */
    Bitmap sUnMuteBitmap;
    private List impList;
    private ViewGroup showAdInfo;
    /**
     * Set once a failure has been reported to the listener in the current play. setAdPlay resets
     * it, and CONTENT_RESUME_REQUESTED checks it before calling onStartPlayVideo.
     */
    private boolean isAdFail;
    /**
     * Playback position in milliseconds, saved by pause() and sought back to by resume().
     */
    private int savedAdPosition;
    /**
     * Media of the ad last given to loadAd, passed to every callback notification.
     */
    private AdMediaInfo mAdMediaInfo;
    private VolumeContentObserver mVolumeContentObserver;


    //是否使用靜音按鈕與現在音量
    boolean isUseMute;
    /**
     * Last known volume, either a 0 to 100 percent from getUserNowVolume or the value the
     * VolumeContentObserver listener passes. Zero selects the muted icon.
     */
    int currentVolume;
    /**
     * Records whether the view treats sound as on. setMute toggles on it, and ALL_ADS_COMPLETED
     * uses it to choose between unMute and Mute.
     */
    boolean isOpenVolume;
    AudioManager mAudioManager;

    // Factory class for creating SDK objects.
    private ImaSdkFactory mSdkFactory;
    // VideoView used for playing the video content.
    private VideoView adPlayerView;
    private PreRollViewLinstener mPreRollListener;
    // AdsLoader to load ads.
    private AdsLoader mAdsLoader;
    // AdsManager used to load and play ads, and respond to events.
    private AdsManager mAdsManager;
    /**
     * Progress timer. It is non-null exactly while tracking runs, which lets startTracking skip a
     * second start.
     */
    private Timer mTimer;

    // Whether an ad is displayed.
    private boolean isAdDisplayed;
    /**
     * Separate from isAdDisplayed. This flag tracks paused versus running for click toggles and
     * pause()/resume(), while isAdDisplayed marks that an ad has begun and gates progress reports
     * and position restore.
     */
    private boolean mIsAdDisplayed = true;

    /**
     * Advertising id found by getAndid, or "0" when unavailable. feebackChungHwa also falls back
     * to "0" if it is still null.
     */
    private String strAndid;
    // Used to track current playback state.
    private PlaybackState mPlaybackState;

    /**
     * Callbacks registered by IMA through addCallback. They are told of play, pause, resume, end
     * and error, and of progress from the timer thread.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks =
            new ArrayList<>(1);
    /**
     * Player handed to the AdDisplayContainer. It is built in setupAdsLoader, so it is null until
     * then.
     */
    private VideoAdPlayer mVideoAdPlayer;


    /**
     * Mirrors what the player was last told to do. getAdProgress reports a zero duration while
     * STOPPED.
     */
    private enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING
    }

    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }

    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared setup for both constructors. It makes the volume observer, which the view registers
     * on the application context while it is attached to a window.
     */
    public void init(Context context) {
        isUseMute = false;
        imageBtn = new ImageButton(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        impList = new ArrayList();
        isAdDisplayed = false;
        mPlaybackState = PlaybackState.STOPPED;
        savedAdPosition = 0;
        isAdFail = false;


        // The observer's change notifications are delivered through this Handler, on the thread
        // that constructed the view.
        Handler mHandler = new Handler();
        mVolumeContentObserver = new VolumeContentObserver(context, mHandler);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow. The URI is observed with
        // descendants, so a change under any system setting notifies the observer.
        getContext().getApplicationContext().getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI, true,
                        mVolumeContentObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mVolumeContentObserver);
        super.onDetachedFromWindow();
    }


    /**
     * Replaces any earlier tag, including an adid already appended, so call it before each
     * setAdPlay. For example, szone "5" yields the fixed VAST address ending in "?z=5".
     */
    public void setAdTagUrl(String szone) {
        adTagUrl = "https://vast.holmesmind.com/adserver/vast.xml?z=" + szone;

    }

    /**
     * Resets the failure flag, then builds the views and loader synchronously and fetches the id
     * asynchronously. The request is sent only when that lookup finishes, and setupAdsLoader must
     * come first because it creates mSdkFactory and mAdsLoader.
     */
    public void setAdPlay(final Context context) {
        currentPlayMode = PlayMode.PREROLL;
        isAdFail = false;
        setupAdsLoader(context);
        getAndid();
    }


    private PlayMode currentPlayMode = PlayMode.PREROLL;

    private enum PlayMode {
        PREROLL
    }


    // Reports ad progress to the IMA callbacks every 250 ms.
    private void startTracking() {
        // Keeps a single timer at a time. Both playAd and the resume branch of pauseAd call in
        // here.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer();
        TimerTask updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. Each callback gets its own progress read,
                // and nothing is sent while the VideoView is not playing.
                for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                    try {
                        if (adPlayerView != null && adPlayerView.isPlaying()) {
                            VideoProgressUpdate videoProgressUpdate = mVideoAdPlayer.getAdProgress();
                            // getAdProgress returns null only when reading the player threw, so
                            // null is treated as a playback error.
                            if (videoProgressUpdate != null) {
                                callback.onAdProgress(mAdMediaInfo, videoProgressUpdate);
                            } else {
                                // Timer.cancel does not interrupt the run in progress, so the loop
                                // still goes on over the remaining callbacks.
                                stopTracking();
                                mPlaybackState = PlaybackState.STOPPED;
                                callback.onError(mAdMediaInfo);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopTracking();
                        mPlaybackState = PlaybackState.STOPPED;
                        callback.onError(mAdMediaInfo);
                    }
                }
            }
        };
        // The first report comes after 250 ms and later ones every 250 ms, at fixed delay.
        mTimer.schedule(updateTimerTask, 250, 250);
    }

    private void stopTracking() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void setupAdsLoader(final Context context) {
        // Each call adds a new overlay and a new VideoView to this layout. setAdPlay calls it once
        // per play.
        RelativeLayout.LayoutParams relLayoutParamsFill =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These also fill the parent. Only the centring rule differs from the fill params.
        RelativeLayout.LayoutParams relLayoutParamsCentered =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relLayoutParamsCentered.addRule(RelativeLayout.CENTER_IN_PARENT);
        adPlayerView = new VideoView(context);
        showAdInfo = new RelativeLayout(context);
        setBackgroundColor(Color.BLACK);
        // showAdInfo is added first but brought to front last, so the IMA ad UI container ends up
        // above the video.
        addView(showAdInfo, relLayoutParamsFill);
        addView(adPlayerView, relLayoutParamsCentered);
        bringToFront();
        adPlayerView.bringToFront();
        showAdInfo.bringToFront();
        mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
                mAdMediaInfo = adMediaInfo;
                // Only prepares the source; playback begins when IMA calls playAd.
                adPlayerView.setVideoPath(adMediaInfo.getUrl());
            }

            @Override
            public void playAd(AdMediaInfo adMediaInfo) {
                startTracking();
                // Stays true from the first playAd until ALL_ADS_COMPLETED. It enables
                // getAdProgress and restorePosition.
                if (!isAdDisplayed) {
                    isAdDisplayed = true;
                }
                adPlayerView.start();
                // Alert all callbacks that the ad has started playing.
                for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                    callback.onPlay(mAdMediaInfo);
                }
                mPlaybackState = PlaybackState.PLAYING;
            }

            @Override
            public void pauseAd(AdMediaInfo adMediaInfo) {
                //點擊廣告後 isClick 為 true，切換暫停與繼續播放
                if (isClick) {
                    // Toggle: if mIsAdDisplayed is true the ad is paused and the flag cleared.
                    // Otherwise a click-driven pause request resumes the ad, sets the flag and
                    // reports onResume instead of onPause.
                    if (mIsAdDisplayed) {
                        mIsAdDisplayed = false;
                        stopTracking();
                        adPlayerView.pause();
                        mPlaybackState = PlaybackState.PAUSED;
                        // Alert all callbacks that the ad has been paused.
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                            callback.onPause(mAdMediaInfo);
                        }
                    } else {
                        mIsAdDisplayed = true;
                        startTracking();
                        adPlayerView.start();
                        mPlaybackState = PlaybackState.PLAYING;
                        // Alert all callbacks that the ad has been resumed.
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                            callback.onResume(mAdMediaInfo);
                        }
                    }
                    // Consumed here, so the next pause request without a new CLICKED event takes
                    // the plain pause path.
                    isClick = false;


                } else {
                    // Plain pause, for example one triggered by pause(). mIsAdDisplayed was
                    // already cleared there, so it is left unchanged.
                    stopTracking();
                    adPlayerView.pause();
                    mPlaybackState = PlaybackState.PAUSED;
                    // Alert all callbacks that the ad has been paused.
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                        callback.onPause(mAdMediaInfo);
                    }
                }
            }

            @Override
            public void stopAd(AdMediaInfo adMediaInfo) {
                // Tracking stops before the VideoView is stopped, and no callback is notified
                // here.
                stopTracking();
                adPlayerView.stopPlayback();
                mPlaybackState = PlaybackState.STOPPED;
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                adCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                adCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                try {
                    // Example: position 5000 ms of a 15000 ms ad gives (5000, 15000), and while
                    // STOPPED the duration is reported as 0. Before the first playAd, or while the
                    // duration is unknown, the SDK gets VIDEO_TIME_NOT_READY.
                    if (isAdDisplayed && adPlayerView.getDuration() > 0) {
                        return new VideoProgressUpdate(
                                adPlayerView.getCurrentPosition(),
                                mPlaybackState == PlaybackState.STOPPED ? 0 : adPlayerView.getDuration());
                    }
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                } catch (Exception e) {
                    Log.d(TAG, "Exception");
                    e.printStackTrace();
                    // Null tells the tracking timer to stop and report onError.
                    return null;
                }
            }

            @Override
            public void release() {
            }

            @Override
            public int getVolume() {
                // IMA reads the volume as a 0 to 100 percent computed from the music stream.
                return getUserNowVolume();
            }
        };

        adPlayerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The finished player is reset and reattached to the VideoView's surface before
                // STOPPED is recorded and onEnded goes to every callback.
                mp.reset();
                mp.setDisplay(adPlayerView.getHolder());
                mPlaybackState = PlaybackState.STOPPED;
                for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                    callback.onEnded(mAdMediaInfo);
                }

            }
        });
        //adErrorEvent
        adPlayerView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onEnded is not sent after onError.
                mPlaybackState = PlaybackState.STOPPED;
                for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacks) {
                    callback.onError(mAdMediaInfo);
                }
                return true;
            }
        });


        /** Set up a container object for our ad to be displayed in. */
        AdDisplayContainer container =
                ImaSdkFactory.createAdDisplayContainer(showAdInfo, mVideoAdPlayer);

        // The AdsLoader contacts the ad servers and prepares ads.
        mSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings imaSdkSettings = mSdkFactory.createImaSdkSettings();
        // The loader is bound to the container, so ads render into showAdInfo through
        // mVideoAdPlayer. Loader errors go to onAdError, the same handler used for AdsManager
        // errors.
        mAdsLoader = mSdkFactory.createAdsLoader(context, imaSdkSettings, container);
        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                // events for ad playback and errors.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                // Attach event and error event listeners.
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                // Events from init onward reach onAdEvent, which starts the manager on LOADED.
                mAdsManager.addAdEventListener(PreRollAdView.this);

                // Initialize the ads manager.
                mAdsManager.init();
            }
        });
    }

    /**
     * Request video ads from the given VAST or VMAP tag.
     */
    private void requestAds(String adTagUrl) {
        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        // Runs from getAndid's onPostExecute, after the adid parameter has been appended.
        request.setAdTagUrl(adTagUrl);
        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }



    //隱藏狀態列

    private void hideStatusBar(AppCompatActivity act) {
        act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().hide();
        }

    }

    //顯示狀態列

    private void showStatusBar(AppCompatActivity act) {
        act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().show();
        }
    }

    //依橫式或直式隱藏或顯示狀態列
    public void fullScreen(AppCompatActivity act) {
        // Only landscape hides the bars and only portrait shows them; any other orientation value
        // leaves them unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar(act);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusBar(act);
        }
    }

    //抓取現在音量大小
    private int getUserNowVolume() {

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            double usertemp = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double usermax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Example: volume 7 of a maximum 15 gives (7/15)*100 = 46.67, truncated to 46.
            // isOpenVolume follows only whether the maximum is positive, so a stream at 0 with a
            // positive maximum still sets it true.
            if (usermax > 0) {
                isOpenVolume = true;
                return (int) ((usertemp / usermax) * 100);
            } else {
                isOpenVolume = false;
                return 0;

            }


        } else {
            return 0;
        }
    }

    //靜音
    private void Mute() {
        // Lowers the music stream with no flags and records sound as off, so the next setMute
        // takes the unmute branch.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, -100, 0);
        isOpenVolume = false;
    }

    //解除靜音
    private void unMute() {
        // Counterpart of Mute: after it, the next setMute call mutes.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
        isOpenVolume = true;
    }

    //是否需要靜音
    public void setIsVolume(boolean b) {
        // Read on LOADED and STARTED: true keeps the user's volume and shows the mute button,
        // while false mutes the stream for the ad. CONTENT_RESUME_REQUESTED resets it to false.
        isUseMute = b;
    }

    //設定靜音
    private void setMute() {
        // The toggle is driven by isOpenVolume rather than by the actual stream level, and the
        // icon shows the new state.
        if (isOpenVolume) {
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        } else {
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }

    }


    //靜音圖示
    private void muteButton() {
        // The button is 100 by 100 pixels and holds the 80 by 80 icons.
        FrameLayout.LayoutParams lpImageView = new FrameLayout.LayoutParams(100, 100);
        lpImageView.gravity = Gravity.LEFT;
        imageBtn.setLayoutParams(lpImageView);
        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
        imageBtn.setBackgroundColor(Color.TRANSPARENT);
        // The listener is replaced through VolumeContentObserver's static setter each time the
        // button is built. A reported volume of zero shows the muted icon.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {

            @Override
            public void getVolume(int Volumes) {
                currentVolume = Volumes;
                if (Volumes != 0) {
                    imageBtn.setImageBitmap(sUnMuteBitmap);
                } else {
                    imageBtn.setImageBitmap(sMuteBitmap);
                }


            }
        });
        // The initial icon comes from currentVolume as read on LOADED.
        if (currentVolume != 0) {
            imageBtn.setImageBitmap(sUnMuteBitmap);
        } else {
            imageBtn.setImageBitmap(sMuteBitmap);
        }

        imageBtn.bringToFront();
        imageBtn.setVisibility(VISIBLE);
        // A view may have only one parent and addView throws otherwise, so a button left over from
        // an earlier call is detached first.
        if (imageBtn.getParent() != null) {
            ((ViewGroup) imageBtn.getParent()).removeView(imageBtn);
        }
        addView(imageBtn, lpImageView);
        imageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMute();
            }
        });
    }


    public void setOnPreRollViewLoaded(PreRollViewLinstener linstener) {
        mPreRollListener = linstener;
    }


    //google ADID取得
    private AsyncTask xmlTask;

    /**
     * The id lookup blocks, so it runs in doInBackground. onPostExecute runs on the main thread,
     * which is where the ad request is issued.
     */
    public void getAndid() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                String id = "0";
                try {
                    // Any of these failures leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // With adInfo null this throws NullPointerException, which is caught and
                    // leaves id as "0". A null id also falls back to "0" below.
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();

                }
                if (id != null) {
                    return id;
                }

                return "0";
            }

            @Override
            protected void onPostExecute(String string) {
                strAndid = string;
                // strAndid is never null here, so the parameter is always the id or "0". For
                // example, a tag ending in "?z=5" becomes one ending in "?z=5&adid=0".
                String strParam = strAndid != null ? String.format("&adid=%s", strAndid) : String.format(
                        "&adid=%s", "0");
                // The stored tag is changed in place; only setAdTagUrl rebuilds it from scratch.
                adTagUrl = adTagUrl + strParam;
                requestAds(adTagUrl);
            }
        }.execute();
    }


    /**
     * Called on every LOADED event. It formats WebServiceDO.SERVER_FEEBACK_CHNGHWA_URL with three
     * values: the result of AdManage.setCHTHashid36 on the id, the id itself and a fixed code. It
     * then runs AdManage.feebackURL on the result.
     */
    private void feebackChungHwa() {
        if (strAndid == null) {
            strAndid = "0";
        }

        AdManage.feebackURL mfeebackURL = new AdManage.feebackURL();
        mfeebackURL.setAdid(strAndid);
        mfeebackURL.execute(MessageFormat.format(WebServiceDO.SERVER_FEEBACK_CHNGHWA_URL, AdManage.setCHTHashid36(strAndid), strAndid, "953616"));
    }



    // AdEvent.AdEventListener implementation



    @Override
    public void onAdError(AdErrorEvent event) {
        Log.e(LOGTAG, "Ad_Error_Code: \" " + event.getError().getErrorCode() + " \"");
        Log.e(LOGTAG, "Ad_Error_Message: \" " + event.getError().getMessage() + " \"");
        // Without a listener nothing else happens: the flag stays clear and the view stays shown.
        // With one, the failure is reported, the flag blocks a later onStartPlayVideo, and the
        // view is emptied and hidden.
        if (mPreRollListener != null) {
            isAdFail = true;
            mPreRollListener.onFailedToPreRollAd();
            removeAllViews();
            setVisibility(GONE);
        }
    }

    /**
     * Set by CLICKED and consumed by the next pauseAd, which then toggles between pause and
     * resume. pause() and resume() clear it.
     */
    boolean isClick = false;

    @Override
    public void onAdEvent(AdEvent event) {
        try {
            switch (event.getType()) {
                case LOADED:
                    // The view becomes visible only once an ad has loaded.
                    this.setVisibility(VISIBLE);


                    // With the mute button enabled, the current volume is kept and recorded for
                    // the icon. Otherwise the stream is muted for the ad.
                    if (isUseMute) {
                        currentVolume = getUserNowVolume();
                    } else {
                        Mute();
                    }


                    feebackChungHwa();
                    // mAdsManager comes from onAdsManagerLoaded. If it is missing, the play fails
                    // and the listener, when set, is told.
                    if (mAdsManager != null) {
                        mAdsManager.start();
                    } else {
                        if (mPreRollListener != null) {
                            closePrerollVideo();
                            isAdFail = true;
                            mPreRollListener.onFailedToPreRollAd();
                        }
                    }



                    break;
                case STARTED:
                    // Only with isUseMute is the button built and added. Otherwise this only
                    // changes the button's visibility and z-order.
                    if (isUseMute) {

                        muteButton();

                    } else {
                        imageBtn.setVisibility(VISIBLE);
                        imageBtn.bringToFront();

                    }

                    break;

                // Marks the ad as running, so the first pause() call will pause it.
                case CONTENT_PAUSE_REQUESTED:

                    // This event indicates the ad has started - the video player can adjust the UI,
                    // for example display a pause button and remaining time.
                    // Prevents multiple response of video pause request!

                    mIsAdDisplayed = true;
                    break;
                case CONTENT_RESUME_REQUESTED:

                    // The ad is over for the host: flags are reset and the button hidden.
                    // isUseMute is cleared, so the next play mutes unless setIsVolume is called
                    // again.
                    mIsAdDisplayed = false;
                    isUseMute = false;
                    imageBtn.setVisibility(GONE);

                    // The content-start callback is suppressed after a failure in this play,
                    // because onFailedToPreRollAd has already been sent.
                    if (mPreRollListener != null && !isAdFail) {
                        mPreRollListener.onStartPlayVideo();
                    }

                    break;
                case ALL_ADS_COMPLETED:

                    // Both SDK objects are released here, so a new play must go through setAdPlay
                    // to rebuild them.
                    isAdDisplayed = false;
                    if (mAdsManager != null) {
                        mAdsManager.destroy();
                        mAdsManager = null;
                    }
                    mAdsLoader.release();

                    // Reapplies the recorded sound state to the music stream before the views are
                    // removed and this layout hidden.
                    if (isOpenVolume) {
                        unMute();
                    } else {
                        Mute();
                    }
                    removeAllViews();
                    setVisibility(GONE);

                    break;

                case CLICKED:
                    isClick = true;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // An exception from any branch closes the ad and, if a listener is set, reports
            // failure.
            e.printStackTrace();
            closePrerollVideo();
            if (mPreRollListener != null) {
                isAdFail = true;
                mPreRollListener.onFailedToPreRollAd();
            }
        }
    }

    // Helper methods
    private void savePosition() {
        if (adPlayerView != null) {
            savedAdPosition = adPlayerView.getCurrentPosition();
        }
    }

    private void restorePosition() {
        // Seeking happens only after an ad has started playing.
        if (isAdDisplayed) {
            adPlayerView.seekTo(savedAdPosition);
        }
    }

    /**
     * Meant for the host's pause. It clears any pending click so the resulting pauseAd takes the
     * plain path, saves the position, and pauses only if an ad is running; repeat calls do
     * nothing.
     */
    public void pause() {
        isClick = false;
        savePosition();
        if (mIsAdDisplayed) {
            mIsAdDisplayed = false;
            if (mAdsManager != null) {
                mAdsManager.pause();
            }
        }
    }

    /**
     * Counterpart of pause(): it restores the saved position, then resumes the manager only if
     * pause() had cleared mIsAdDisplayed.
     */
    public void resume() {

        isClick = false;
        restorePosition();
        if (!mIsAdDisplayed) {
            mIsAdDisplayed = true;
            if (mAdsManager != null) {
                mAdsManager.resume();
            }
        }

    }

    /**
     * Tears down the SDK objects and views but does not hide this layout, unlike the
     * ALL_ADS_COMPLETED and onAdError paths. The loader is released only when an AdsManager
     * existed.
     */
    public void closePrerollVideo() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
            mAdsLoader.release();
        }
        if (mVideoAdPlayer != null) {
            mVideoAdPlayer.release();

        }
        removeAllViews();
    }
}
