package com.sellato.ytfind;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubePlayerView;
import com.velvozo.ad.AdBottomView;
import com.velvozo.ad.AdMaglev;
import com.velvozo.ad.Analytics.VelvoZoAnalytics;
import com.velvozo.ad.Listener.AdBottomListener;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.PreRollViewLinstener;
import com.velvozo.ad.PreRollAdView;

/**
 * The app's start. It shows SearchBaseFragment, holds the player window and the ads that the
 * fragments reach through its statics, and hands the back key to the shown fragment.
 */
public class MainActivity extends AppCompatActivity {
	/** Ad zones: the banner under the player, the floating interstitial and the pre-roll video. */
	static final int BANNER_ZONE = 1001, INTERSTITIAL_ZONE = 1002;
	static final String PREROLL_ZONE = "1004", TRACKER_ZONE = "1001";

	/**
	 * These statics are set in onCreate and read by the fragments, so they are null until the
	 * activity has been created.
	 */
	public static SharedPreferences settings;
	public static View playerwindow;
	public static YouTubePlayerView youtubeplayer;
	public static AdBottomView mAdView;
	public static AdMaglev mInterstitialAd;
	public static View fulladcontainer;
	public static boolean fullad_loaded = false;
	/** A video tap shows the interstitial instead when the millisecond clock divides by fsfreq. */
	public static long fsfreq = 5;

	private static MainActivity instance;
	private static PreRollAdView preroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set first, because every static method below works through it.
		instance = this;
		settings = getSharedPreferences("ytfind", MODE_PRIVATE);
		playerwindow = findViewById(R.id.playerwindow);
		youtubeplayer = (YouTubePlayerView) findViewById(R.id.youtubeplayer);
		preroll = (PreRollAdView) findViewById(R.id.preroll);
		mAdView = (AdBottomView) findViewById(R.id.adview);
		fulladcontainer = findViewById(R.id.fulladcontainer);

		// The resume point of a video is the position at which its player last paused.
		youtubeplayer.setPlaybackEventListener(new YouTubePlayerView.PlaybackEventListener() {
			@Override
			public void onPaused() {
				// A pause seven seconds in stores about 7000 under LASTTIME_<videoId>. commit
				// writes before it returns.
				settings.edit().putInt("LASTTIME_" + youtubeplayer.getVideoId(), youtubeplayer.getCurrentTimeMillis()).commit();
			}
		});

		mAdView.setOnAdBottomViewListener(new AdBottomListener() {
			@Override public void OnAdBottomLoadSuccess() { mAdView.show(); }
			@Override public void OnAdBottomLoadFail() { }
			@Override public void OnAdBottomClick() { }
			@Override public void OnAdBottomClose() { }
		});
		// The banner becomes visible only once it has loaded; PlayYoutubeVideo also makes it
		// visible.
		mAdView.getAd(BANNER_ZONE);

		// Reset here because the static outlives an earlier activity.
		fullad_loaded = false;
		mInterstitialAd = new AdMaglev(this, AdMaglev.CENTER | AdMaglev.RIGHT);
		mInterstitialAd.setOnAdMaglevListener(new AdMaglevListener() {
			// Callers check fullad_loaded before showing the interstitial.
			@Override public void onSuccessToAdMaglev() { fullad_loaded = true; }
			@Override public void onFailToAdMaglev() { fullad_loaded = false; }
			@Override public void onClickToAdMaglev() { }
			@Override public void onCloseToAdMaglev() { fulladcontainer.setVisibility(View.GONE); }
		});
		mInterstitialAd.getAdMaglev(INTERSTITIAL_ZONE);

		VelvoZoAnalytics.sendTracker(this, TRACKER_ZONE);

		// On recreation the fragment manager restores the fragment, and adding it again would
		// stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, SearchBaseFragment.newInstance("search")).commit();
		}
	}

	/**
	 * The shown fragment handles back; on the history with no player and nothing to pop, the app
	 * closes.
	 */
	@Override
	public void onBackPressed() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// A VideoListFragment always takes back itself, even with nothing to close.
		if (shown instanceof VideoListFragment) {
			((VideoListFragment) shown).OnBackPressed();
		} else if (shown instanceof SearchBaseFragment && (playerwindow.getVisibility() == View.VISIBLE
				|| ((SearchBaseFragment) shown).ChosenMenuIndex != 0
				|| getSupportFragmentManager().getBackStackEntryCount() > 0)) {
			((SearchBaseFragment) shown).OnBackPressed();
		} else {
			finish();
		}
	}

	public static void showActionBar(boolean show) {
		// Does nothing before the activity exists or when there is no action bar.
		if (instance == null || instance.getSupportActionBar() == null) {
			return;
		}
		if (show) {
			instance.getSupportActionBar().show();
		} else {
			instance.getSupportActionBar().hide();
		}
	}

	public static void PlayYoutubeVideo(String videoId) {
		// Starts from the beginning.
		PlayYoutubeVideo(videoId, 0);
	}

	/**
	 * Opens the player window with the banner under it; the pre-roll ad plays first and the video
	 * starts at startMillis when the ad ends or fails.
	 */
	public static void PlayYoutubeVideo(final String videoId, final int startMillis) {
		showActionBar(false);
		playerwindow.setVisibility(View.VISIBLE);
		mAdView.setVisibility(View.VISIBLE);
		playerwindow.bringToFront();
		// Both outcomes load the same video, so a failing ad never keeps it from playing.
		preroll.setOnPreRollViewLoaded(new PreRollViewLinstener() {
			@Override
			public void onFailedToPreRollAd() {
				youtubeplayer.loadVideo(videoId, startMillis);
			}

			@Override
			public void onStartPlayVideo() {
				youtubeplayer.loadVideo(videoId, startMillis);
			}
		});
		preroll.setIsVolume(true);
		preroll.setAdTagUrl(PREROLL_ZONE);
		preroll.setAdPlay(instance);
	}

	/** Opens the video outside the app. */
	public static void PlayYoutubeVideoIntent(String videoId) {
		// Requires onCreate to have run; before that, instance is null.
		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
	}
}
