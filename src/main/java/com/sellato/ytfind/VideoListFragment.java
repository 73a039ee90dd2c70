/*
 * Shows the videos of one YouTube playlist as a paged, pull-to-refresh list and plays or describes
 * an item when it is tapped. onCreate reads the arguments, and onCreateView wires the views and
 * starts the first AsyncTask_FetchData. Each fetch loads one page of playlist items in the
 * background, then calls GetVideosDuration to fill medialist_info with per-video details, and
 * onPostExecute adds the page to medialist on the UI thread. ContentViewAdapter draws rows from
 * both collections, scrolling to the end fetches the page named by nextToken, and a swipe refresh
 * resets the token and the list.
 */
package com.sellato.ytfind;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sellato.ytfind.ImageLoader.ImageLoader;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListFragment extends Fragment {
	private YouTube youtube;
	/**
	 * Page size of each playlist request, and also the cap on how many ids GetVideosDuration sends
	 * in its single details request.
	 */
	private static final int NUMBER_OF_VIDEOS_RETURNED = 40;
	/**
	 * Static, so it is shared by every instance: onCreate sets it and onDestroy clears it.
	 */
	public static boolean bCreated=false;
	String playlistid;
	String topcontainer;
	String title;
	String mode;
	ImageButton btn_back;
	ListView listview;
	ArrayList<PlaylistItem> medialist = new ArrayList<PlaylistItem>();
	/**
	 * Keyed by video id. It is synchronized because GetVideosDuration writes it on the fetch's
	 * background thread while getView reads it on the UI thread.
	 */
	Map<String, Video> medialist_info=Collections.synchronizedMap(new HashMap<String, Video>());
	public static String QueryTerm="";
	View m_view;
	ContentViewAdapter contentviewadapter=new ContentViewAdapter();
	Button btn_info;
	TextView tv_title;
	public ProgressDialog mpDialog;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	ImageLoader imageloader;
	AsyncTask asynctask;
	/**
	 * An empty string means the next fetch loads the first page. A null value, taken from the last
	 * page's response, stops scroll-triggered loading.
	 */
	String nextToken="";
	/**
	 * Holds the lastItem value from the last time the list end was reached, so reaching the same
	 * end again starts no second fetch.
	 */
	private int preLast = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The arguments bundle must have been set before creation, because getString is called on
		// it directly; each missing key becomes an empty string.
		Bundle bundle = this.getArguments();
		playlistid=bundle.getString("playlistid","");
		topcontainer=bundle.getString("topcontainer","");
		mode=bundle.getString("mode","");
		title=bundle.getString("title","");
		bCreated=true;
		// A single loader is shared by the row thumbnails and the info dialog image.
		imageloader=new ImageLoader(getActivity());
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
		bCreated=false;
		// A fetch still running is dropped with its progress dialog.
		if (asynctask!=null)
			asynctask.cancel(true);
		if (mpDialog!=null)
			mpDialog.dismiss();
	}



	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		m_view =inflater.inflate(R.layout.videolistfragment, container, false);
		listview=(ListView)m_view.findViewById(R.id.listview);
		tv_title=(TextView)m_view.findViewById(R.id.tv_title);
		btn_back=(ImageButton)m_view.findViewById(R.id.btn_back);
		mSwipeRefreshLayout=(SwipeRefreshLayout)m_view.findViewById(R.id.refresh_layout);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Clearing the token makes the fetch mark its result as the first page, so
				// onPostExecute replaces the list instead of appending to it.
				nextToken="";
				listview.setAdapter(null);
				medialist.clear();
				contentviewadapter.notifyDataSetChanged();
				listview.setAdapter(contentviewadapter);
				asynctask = new AsyncTask_FetchData().execute();
			}
		});

		// Consume touches so they don't reach views underneath this fragment
		m_view.setOnTouchListener(new  View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				return true;
			}
		});

		// Only the exact value "gone" hides the top bar; any other value, including the default
		// empty string, leaves it shown.
		if(topcontainer.equals("gone"))
			((RelativeLayout)m_view.findViewById(R.id.rl_top)).setVisibility(View.GONE);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// While the player window is showing, back closes the player instead of leaving
				// the screen. Any exception from hiding the ad view is only printed, so the action
				// bar is still restored.
				if (MainActivity.playerwindow.getVisibility()==View.VISIBLE)
				{
					MainActivity.youtubeplayer.pause();
					MainActivity.playerwindow.setVisibility(View.GONE);
					try {
						MainActivity.mAdView.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					((AppCompatActivity) getActivity()).getSupportActionBar().show();
				}
				else{
		            getActivity().onBackPressed();
				}
			}
		});
		tv_title.setText(title);
		listview.setAdapter(contentviewadapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

			    // A list item click runs the same handler that getView attaches to the row itself.
			    new OnClickListener_item(position).onClick(view);

			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean istop=true;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 35 and visibleItemCount 5 give lastItem 40; with 40
				// rows loaded this counts as the end, and since preLast is not yet 40, the next
				// page is requested once.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem >= totalItemCount) {

					if (preLast != lastItem)
					{
						Log.d("Last","Last");
						preLast = lastItem;
						// Both checks are needed: after the last page the token is null, and
						// before any page has loaded it is empty.
						if (nextToken!=null)
							if (!nextToken.equals(""))
							{
								asynctask = new AsyncTask_FetchData().execute();
							}

					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}
		});

		// A new view always starts again from the first page.
		nextToken="";
		asynctask = new AsyncTask_FetchData().execute();


		return m_view;
	}
	public void OnBackPressed()
	{

		getActivity().getSupportFragmentManager().popBackStackImmediate();

	}


	private class AsyncTask_FetchData extends AsyncTask<String, Integer, Integer>
	{
		// The page's items, and whether it is the first page, for onPostExecute to put in
		// medialist on the UI thread.
		ArrayList<PlaylistItem> videolist  = new ArrayList<PlaylistItem>();
		boolean firstpage;
		@Override
		protected Integer doInBackground(String... params)
		{

			// A task cancelled before it starts makes no request and reports success.
			if (isCancelled())
				return 0;
			try {
				/*
				 * The YouTube object is used to make all API requests. The last
				 * argument is required, but because we don't need anything
				 * initialized when the HttpRequest is initialized, we override
				 * the interface and provide a no-op function.
				 */

				youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT,Auth.JSON_FACTORY,new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest request)
							throws IOException {

					}
				}).setApplicationName("FindTube").build();

				YouTube.PlaylistItems.List search = youtube.playlistItems().list(
						"id,contentDetails,snippet");
				// An empty token asks for the first page.
				search.setPageToken(nextToken);
				search.setPlaylistId(playlistid);
				search.setKey("YOUR_API_KEY");
				search.setMaxResults((long) NUMBER_OF_VIDEOS_RETURNED);
				PlaylistItemListResponse searchResponse = search.execute();
				videolist.addAll(searchResponse.getItems());
				// An empty token marks the first page, either on the initial load or after a swipe
				// refresh. In that case the list is replaced instead of appended to.
				firstpage = nextToken.equals("");
				// Updated here in the background, before GetVideosDuration runs, so a scroll in
				// the meantime already sees the new token.
				nextToken=searchResponse.getNextPageToken();
				// Runs on this same background thread with only this page's items. Its own errors
				// are caught inside it, so the page is still delivered when the details request
				// fails.
				GetVideosDuration(videolist);
			} catch (IOException e) {
				e.printStackTrace();
				// Any nonzero result makes onPostExecute show the failure toast.
				return 1;
			}
			return 0;
		}
		@Override
		protected void onPreExecute()
		{
			// A new dialog is shown for every fetch and overwrites mpDialog, so onDestroy can
			// dismiss only the most recent one.
			mpDialog = ProgressDialog.show(getActivity(), "資訊下載中", "請稍候片刻...", true);
			mpDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result)
		{

			// The refresh spinner is stopped first, before any other check, on every result.
			mSwipeRefreshLayout.setRefreshing(false);
			if (isCancelled())
				return;

			if (mpDialog !=null)
				mpDialog.dismiss();
			// A failed fetch shows a toast and leaves the list as it was.
			if (result!=0)
				Toast.makeText(getActivity(), "資訊下載失敗，請稍後再試", Toast.LENGTH_SHORT).show();
			// firstpage defaults to false and is set only after a response arrives, so a failed
			// request never clears the list.
			if (firstpage)
				medialist.clear();
			medialist.addAll(videolist);
			// The title shows the running count, e.g. "title(80)" after two full pages.
			tv_title.setText(title + "(" + medialist.size() + ")");

			contentviewadapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	public class ContentViewAdapter extends BaseAdapter
	{

		public int getCount()
		{
			return medialist.size();
		}

		public Object getItem(int pos)
		{
			// Returns the position itself, not the playlist item; callers index medialist
			// directly.
			return pos;
		}

		public long getItemId(int pos)
		{
			return pos;

		}
		String iconType;
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowview;
			final ViewHolder holder;



			// Inflates and caches child views only for a new row; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView==null)
			{
				holder=new ViewHolder();
				LayoutInflater li=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowview = li.inflate(R.layout.videoitem, null);
				holder.tv_title=(TextView)rowview.findViewById(R.id.tv_title);
				holder.tv_publish=(TextView)rowview.findViewById(R.id.tv_publish);
				holder.tv_desc=(TextView)rowview.findViewById(R.id.tv_desc);
				holder.thumbnail=(ImageView)rowview.findViewById(R.id.thumbnail);
				holder.tv_live=(TextView)rowview.findViewById(R.id.tv_live);
				holder.tv_playlist=(TextView)rowview.findViewById(R.id.tv_playlist);
				holder.btn_info=(ImageButton)rowview.findViewById(R.id.btn_info);
				holder.tv_viewed=(TextView)rowview.findViewById(R.id.tv_viewed);
				holder.tv_duration=(TextView)rowview.findViewById(R.id.tv_duration);
				rowview.setTag(holder);
			}
			else
			{
				rowview=convertView;
				holder=(ViewHolder)convertView.getTag();
			}
			// Badges are reset on every bind because a recycled row keeps the state of the video
			// it showed before.
			holder.tv_viewed.setVisibility(View.GONE);
			holder.tv_duration.setVisibility(View.GONE);
			holder.tv_live.setVisibility(View.GONE);
			holder.tv_duration.setText("");
			holder.tv_playlist.setVisibility(View.GONE);
			holder.tv_title.setText(medialist.get(position).getSnippet().getTitle());
			String duration_str="";
			// Stays empty until the details request for this video's page has stored an entry.
			if (medialist_info.containsKey(medialist.get(position).getContentDetails().getVideoId()))
				duration_str=medialist_info.get(medialist.get(position).getContentDetails().getVideoId()).getContentDetails().getDuration();
			// With no details entry yet, get returns null and the exception is caught, so the row
			// keeps its badges hidden and shows no duration.
			try {
				// A live or upcoming badge takes the place of the duration; the duration is shown
				// only for other videos that have one.
				if (medialist_info.get(medialist.get(position).getContentDetails().getVideoId()).getSnippet().getLiveBroadcastContent().equals("live"))
				{	holder.tv_live.setVisibility(View.VISIBLE);
					holder.tv_live.setBackgroundColor(Color.parseColor("#AA0000"));
					holder.tv_live.setText("現場直播");
				}
				else if (medialist_info.get(medialist.get(position).getContentDetails().getVideoId()).getSnippet().getLiveBroadcastContent().equals("upcoming"))
				{	holder.tv_live.setVisibility(View.VISIBLE);
					holder.tv_live.setBackgroundColor(Color.parseColor("#000000"));
					holder.tv_live.setText("直播尚未開始");
				}
				else if (!duration_str.equals(""))
				{
					holder.tv_duration.setText(getDurationString(duration_str));
					holder.tv_duration.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The deprecated Date getters count years from 1900 and months from 0, hence the
			// offsets; the date is shown in the device's time zone.
			DateTime pt=medialist.get(position).getSnippet().getPublishedAt();
			Date pd=new Date(pt.getValue());
			String date=String.format("%04d-%02d-%02d", pd.getYear()+1900, pd.getMonth()+1, pd.getDate());
			holder.tv_publish.setText(date + " 更新");

			// The listener is replaced on each bind so a recycled row opens the video at its
			// current position.
			holder.btn_info.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {

					// The video details request runs off the UI thread, and the dialog is built when
					// it answers.
					new AsyncTask<String, Integer, List<Video>>() {
						@Override
						protected List<Video> doInBackground(String... params) {
							try {
								/*
								 * The YouTube object is used to make all API requests. The last
								 * argument is required, but because we don't need anything
								 * initialized when the HttpRequest is initialized, we override
								 * the interface and provide a no-op function.
								 */
								YouTube youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT,Auth.JSON_FACTORY,new HttpRequestInitializer() {
									@Override
									public void initialize(HttpRequest request) throws IOException {

									}
								}).setApplicationName("FindTube").build();

								YouTube.Videos.List search = youtube.videos().list("snippet,localizations,contentDetails");
								search.setKey("YOUR_API_KEY");
								search.setMaxResults((long) 50);

								// Exactly one id is passed to execute, so the response holds at
								// most one video.
								search.setId(params[0]);
								VideoListResponse searchResponse = search.execute();

								return searchResponse.getItems();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// A failed request returns null, and onPostExecute then shows nothing.
							return null;
						}

						@Override
						protected void onPostExecute(List<Video> searchResults) {
							// Only the first result is used, since the request is made for a single
							// id. A screen already gone shows no dialog.
							if (searchResults != null && !searchResults.isEmpty() && isAdded())
							{
								Video searchResult=searchResults.get(0);
								TextView tv_desc=new TextView(getActivity());
								tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
								tv_desc.setTextColor(Color.parseColor("#666666"));
								tv_desc.setPadding(DPPixels(4), DPPixels(4), DPPixels(4), DPPixels(4));
								Spannable str=new SpannableString(searchResult.getSnippet().getTitle() +"\n\n"+ searchResult.getSnippet().getDescription() + "\n----------------------------\n本節目由下列頻道業者上傳於YouTube供觀看使用： " +  searchResult.getSnippet().getChannelTitle());
								tv_desc.setText(str);
								tv_desc.setMovementMethod(LinkMovementMethod.getInstance());

								LinearLayout ll=new LinearLayout(getActivity());
								ll.setOrientation(LinearLayout.VERTICAL);
								ImageView iv=new ImageView(getActivity());
								iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DPPixels(200)));
								// Set on the shared loader just before this larger image is loaded
								// into the dialog.
								imageloader.ScaleForReady=ImageView.ScaleType.FIT_CENTER;
								try {
									imageloader.DisplayImage(medialist.get(position).getSnippet().getThumbnails().getMedium().getUrl(), iv);
								} catch (Exception e) {

								}
								ll.setBackgroundColor(Color.TRANSPARENT);
								iv.setBackgroundColor(Color.parseColor("#000000"));
								ll.addView(iv);
								ll.addView(tv_desc);
								new AlertDialog.Builder(getActivity()).setView(ll)
										.setCancelable(true)
										.setPositiveButton("關閉",new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialogintface,int which)
											{
											}
										})
										.setNegativeButton("開啟YouTube", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {

												// Opens the watch page with a generic view intent,
												// so the system picks which app handles it.
												startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+medialist.get(position).getContentDetails().getVideoId())));
											}
										})

										.create().show();
							}
						}
					}.execute(medialist.get(position).getContentDetails().getVideoId());
				}
			});

			holder.tv_desc.setText(medialist.get(position).getSnippet().getDescription());

			try {
				// Reset before every thumbnail load because the same loader object also serves the
				// dialog.
				imageloader.Rounded=0;
				imageloader.DisplayImage(medialist.get(position).getSnippet().getThumbnails().getMedium().getUrl(), holder.thumbnail);
			} catch (Exception e) {
			}


			// The "LASTTIME_" key is written the first time an item is tapped, so its presence
			// marks the video as viewed.
			if (MainActivity.settings.contains("LASTTIME_"+medialist.get(position).getSnippet().getResourceId().getVideoId()))
			{
				holder.tv_viewed.setVisibility(View.VISIBLE);
			}
			else holder.tv_viewed.setVisibility(View.GONE);


			// Clicks on the row view use the position it is bound to now.
			rowview.setOnClickListener(new OnClickListener_item(position));
			return rowview;
		}
		class ViewHolder
		{
			ImageView thumbnail;
			ImageButton btn_info;
			TextView tv_title,tv_desc,tv_live,tv_publish,tv_playlist,tv_viewed,tv_duration;
		}
	}
	/**
	 * Keeps the list position it was built for and looks the item up in medialist when clicked.
	 */
	public class OnClickListener_item implements View.OnClickListener{
	int position;

		public OnClickListener_item(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// An interstitial is shown, instead of playing the video, when the current millisecond
			// time is a multiple of fsfreq and an ad is loaded; with fsfreq 3, a tap at time 300
			// shows the ad.
			if (new Date().getTime() % MainActivity.fsfreq==0 && MainActivity.fullad_loaded)
			{

				MainActivity.mInterstitialAd.show();
				MainActivity.fulladcontainer.setVisibility(View.VISIBLE);

			}
			else
			{
				try {
					Toast.makeText(getActivity(), medialist.get(position).getSnippet().getTitle(), Toast.LENGTH_SHORT).show();
					// Mode "1" and mode "2" use their own playback paths; any other mode plays in
					// the app's player, resuming from the stored position.
					if (mode.equals("1"))
					{

						MainActivity.PlayYoutubeVideoIntent(medialist.get(position).getSnippet().getResourceId().getVideoId());
					}
					else if (mode.equals("2"))//web view
					{
						WebViewActivity.title="YouTube";
						WebViewActivity.url="https://www.youtube.com/watch?v="+  medialist.get(position).getContentDetails().getVideoId() ;
						Intent i=new Intent();
						i.setClass(getActivity(), WebViewActivity.class);
						startActivity(i);
					}
					else
					{
						// A stored value of 0, or no stored value, plays from the start.
						int lasttime=MainActivity.settings.getInt("LASTTIME_"+ medialist.get(position).getSnippet().getResourceId().getVideoId(), 0);
						if (lasttime==0)
							MainActivity.PlayYoutubeVideo(medialist.get(position).getSnippet().getResourceId().getVideoId());
						else MainActivity.PlayYoutubeVideo(medialist.get(position).getSnippet().getResourceId().getVideoId(),lasttime);
					}
					// Storing 0 on the first tap makes the row show its viewed marker, and
					// notifyDataSetChanged redraws it at once.
					if (!MainActivity.settings.contains("LASTTIME_"+medialist.get(position).getSnippet().getResourceId().getVideoId()))
						MainActivity.settings.edit().putInt("LASTTIME_"+medialist.get(position).getSnippet().getResourceId().getVideoId(),  0).commit();

					contentviewadapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public int DPPixels(int dp) {
		// Rounds to the nearest pixel: at density 1.5, 4 dp gives 6.5, which truncates to 6; at
		// density 2.0, 200 dp gives 400.
		final float scale = getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}

	/**
	 * The parameter hides the field of the same name and receives only the page just fetched.
	 * IOException is caught and printed here, so callers never see it.
	 */
	void GetVideosDuration(ArrayList<PlaylistItem> medialist)
	{
		try {
			/*
			 * The YouTube object is used to make all API requests. The last
			 * argument is required, but because we don't need anything
			 * initialized when the HttpRequest is initialized, we override
			 * the interface and provide a no-op function.
			 */
			youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT,Auth.JSON_FACTORY,new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) throws IOException {

				}
			}).setApplicationName("FindTube").build();

			YouTube.Videos.List search = youtube.videos().list("id,contentDetails,snippet,status");
			String id_str="";
			// A page holds at most NUMBER_OF_VIDEOS_RETURNED items, and this cap keeps the id list
			// to a single request.
			int which_size = medialist.size();
			if (which_size > NUMBER_OF_VIDEOS_RETURNED)
				which_size = NUMBER_OF_VIDEOS_RETURNED;
			// Builds a comma-joined id list, e.g. two items give "a,b,".
			for (int i=0;i<which_size;i++)
				id_str+=medialist.get(i).getContentDetails().getVideoId() + ",";
			search.setId(id_str);
			search.setKey("YOUR_API_KEY");
			search.setMaxResults((long) NUMBER_OF_VIDEOS_RETURNED);
			VideoListResponse searchResponse = search.execute();
			// Entries are added by id and never removed, so details accumulate across pages and
			// refreshes.
			for (int i=0;i<searchResponse.getItems().size();i++)
				medialist_info.put(searchResponse.getItems().get(i).getId(), searchResponse.getItems().get(i));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public String getDurationString(String duration)
	{
		// Empty input and a zero duration both show no text.
		if (duration.equals(""))
			return "";
		if (duration.equals("PT0S"))
			return "";

		// Strip the ISO 8601 "PT" prefix, then read the H/M/S parts
		duration=duration.substring(2);
		// Unit letters in the order they appear in the string, each paired with its length in
		// seconds.
		Object[][] indicators = {
				{"H", 3600},
				{"M", 60},
				{"S", 1},
		};

		long seconds = 0;
		for (int i = 0; i < indicators.length; i++) {
			// Example: "PT1H2M3S" becomes "1H2M3S". H adds 1×3600×1000 and leaves "2M3S", M adds
			// 120000 and leaves "3S", and S adds 3000, for a total of 3723000.
			int index = duration.indexOf((String) indicators[i][0]);
			if (index != -1) {
				String value = duration.substring(0, index);
				seconds += Integer.parseInt(value)
						* (int) indicators[i][1] * 1000;
				duration = duration.substring(value.length() + 1);
			}
		}
		// The running total is in milliseconds, so it is divided back to seconds, e.g. 3723000
		// becomes 3723.
		seconds = seconds / 1000;
		// The format uses the largest unit present: 3723 s gives 1時2分3秒, 125 s gives 2分5秒 and 45 s
		// gives 45秒.
		if (seconds / 3600 > 0) {
			return seconds / 3600 + "時" + seconds % 3600 / 60 + "分"
					+ seconds % 60 + "秒";
		}
		if (seconds % 3600 / 60 > 0) {
			return seconds % 3600 / 60 + "分" + seconds % 60 + "秒";
		}
		return seconds % 60 + "秒";
	}
}
