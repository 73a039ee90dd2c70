/*
 * Lets the user search YouTube by term, keeps a history of terms in MainActivity.settings, and
 * shows paged results with playback and playlist browsing. searchhistorylist holds a blank
 * placeholder at index 0 followed by the saved terms, and it backs both the horizontal menubar and
 * the history rows of listview. ChosenMenuIndex selects the view: 0 shows the search box and
 * history, and any other index shows results for that term. Picking a term clears foundlist and
 * starts AsyncTask_FetchData, which calls SearchYoutube and GetVideosDuration on a worker thread
 * and appends the page to foundlist on the UI thread. Scrolling near the end fetches the next page
 * from nextToken. Tapping a result either plays the video through MainActivity, resuming from a
 * saved time, or opens the playlist in a VideoListFragment.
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
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sellato.ytfind.ImageLoader.ImageLoader;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchBaseFragment extends Fragment {

	/**
	 * Set in onCreate and cleared in onDestroy, so other classes can check whether an instance of
	 * this fragment exists.
	 */
	public static boolean bCreated		= false;
	View 		m_view;
	
	/**
	 * Only one of the two is shown at a time: ll_search for the search box and history, ll_finder
	 * for a term's results.
	 */
	LinearLayout ll_search, ll_finder;
	/**
	 * The same list shows either the history (searchhistoryadapter) or results
	 * (foundcontentviewadapter), and it is switched by resetting the adapter.
	 */
	ListView	listview;
	HListView	menubar=null;
	/**
	 * Video details keyed by video id, filled by GetVideosDuration on the worker thread and read by
	 * the rows on the UI thread. Entries are added on each search and never removed here.
	 */
	Map<String,Video> 
				medialist_info		= Collections.synchronizedMap(new HashMap<String, Video>());
	SearchHistoryAdapter 
				searchhistoryadapter= new SearchHistoryAdapter();
	List<String>
				searchhistorylist	= new ArrayList<String>();

	EditText	et_input;
	Button		btn_search;
	
	/**
	 * Page token for the current term. "" means the first page is requested. SearchYoutube
	 * replaces it with the response's next token, and that token is null when no further page
	 * exists, which stops onScroll from fetching more.
	 */
	String nextToken = "";
	
	MenuAdapter menuadapter			= new MenuAdapter();
	/**
	 * Index into searchhistorylist shared by both adapters. 0 is the placeholder and means the
	 * history view; any other value is the term whose results are shown.
	 */
	int			ChosenMenuIndex		= 0;
	

	/**
	 * Results shown by foundcontentviewadapter. It is only cleared and appended on the UI thread,
	 * and rows read it by position.
	 */
	List<SearchResult> 
				foundlist			= new ArrayList<SearchResult>();
	FoundContentViewAdapter
				foundcontentviewadapter	= new FoundContentViewAdapter();
	
	ImageLoader 
				imageloader			= null;
	
	/**
	 * Holds the most recently started fetch, so that onDestroy can cancel it.
	 */
	AsyncTask	asynctask			= null;
	public ProgressDialog 
				mpDialog;
	
	/**
	 * lastInScreen at the last time a further page was requested, so one scroll position triggers
	 * at most one fetch.
	 */
	private int preLast = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needs the activity, which is attached by the time onCreate runs.
		imageloader						= new ImageLoader(this.getActivity());
		bCreated						= true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bCreated						= false;
		// A fetch still running is dropped with its progress dialog.
		if(asynctask!=null)				asynctask.cancel(true);
		if(mpDialog!=null)				mpDialog.dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new view starts without a page token, so the first fetch requests page one.
		nextToken = "";
		m_view = inflater.inflate(R.layout.searchbasefragment, container, false);
		
		et_input						= (EditText) m_view.findViewById(R.id.et_input);
		btn_search						= (Button) m_view.findViewById(R.id.btn_search);
		
		listview						= (ListView) m_view.findViewById(R.id.listview);
		
		menubar							= (HListView) m_view.findViewById(R.id.listview_menu);
		
		ll_search						= (LinearLayout) m_view.findViewById(R.id.ll_search);
		ll_finder						= (LinearLayout) m_view.findViewById(R.id.ll_finder);
				
		// ******** avoid click to bottom view
		m_view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		// A new view opens on the search box and history; the performClick below may switch it to
		// a term's results.
		ll_search.setVisibility(View.VISIBLE);
		ll_finder.setVisibility(View.GONE);

		btn_search.setOnClickListener(new OnClickListener_search());
		
		listview.setAdapter(searchhistoryadapter);
		listview.setOnScrollListener(new OnScrollListener() {
		    boolean istop = true;

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	// Worked example: with firstVisibleItem 25 and visibleItemCount 6, lastInScreen is
		    	// 31; with 40 rows, 31+10 >= 40, so the next page is requested about ten rows
		    	// before the end.
		    	int lastInScreen = firstVisibleItem + visibleItemCount;
		    	if((lastInScreen +10>= totalItemCount)&& (totalItemCount!=0))
		    	{
		    	    if(preLast!=lastInScreen){ //to avoid multiple calls for last item
		    	        Log.d("Last", "Last");
		    	        preLast = lastInScreen;
		    	        
		    	        // Only a term's results load further pages, not the history list.
		    	        if(nextToken!=null && !nextToken.equals("") && ChosenMenuIndex!=0){
		    	        	// -1 marks a page continuation of the chosen term rather than a new
		    	        	// term, so doInBackground goes on from nextToken.
		    	        	asynctask 				= new AsyncTask_FetchData().execute(-1);
		    	        }
		    	    
		    	    }

		    	}
		    }
		});

		// Loads the saved terms before the adapters are attached below, so both lists start
		// filled.
		UpdateSearchHistory();
        
		Button btn_back							= (Button) m_view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A visible player is paused and hidden before leaving; the ad view may be
				// missing, so its failure is only printed.
				if(MainActivity.playerwindow.getVisibility()==View.VISIBLE)
				{
					MainActivity.youtubeplayer.pause();
					MainActivity.playerwindow.setVisibility		(View.GONE);
					try{MainActivity.mAdView.setVisibility		(View.GONE);} catch(Exception e) {e.printStackTrace();}
				}	
				SearchBaseFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
        });
		
		et_input.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					btn_search.performClick();
					return true;
				}
				return false;
			}
		});
		
		menubar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				// Position 0 is the placeholder, which returns to the history view; any other
				// position runs a search for that term.
				if(arg2==0)
					new OnClickListener_index().onClick(arg1);
				else
					new OnClickListener_menu(arg2).onClick(arg1);
			}
        });
        
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				new OnClickListener_SearchHistory(arg2).onClick(arg1);
			}
        });

		// Building the row for ChosenMenuIndex and clicking it runs that row's listener. On a
		// fresh view (index 0) this is OnClickListener_index; for an index kept from before it is
		// OnClickListener_menu, which starts a fetch.
		menubar.setAdapter(menuadapter);
		menubar.getAdapter().getView(ChosenMenuIndex, null, null).performClick();
		menubar.setSelection(ChosenMenuIndex);
		menubar.smoothScrollToPosition(ChosenMenuIndex);		
		return m_view;
	}
	
	public void OnBackPressed()
	{
		// Back first closes a visible player and stops there, so one press never both hides the
		// player and leaves the screen.
		if(MainActivity.playerwindow.getVisibility()==View.VISIBLE)
		{
			MainActivity.youtubeplayer.pause();
			MainActivity.playerwindow.setVisibility		(View.GONE);
			try{MainActivity.mAdView.setVisibility		(View.GONE);} catch(Exception e) {e.printStackTrace();}
			return;
		}	

		// From a term's results, back returns to the history view unless a VideoListFragment
		// exists; in every other case the back stack is popped.
		if(ChosenMenuIndex!=0 && !VideoListFragment.bCreated )
		{
			ChosenMenuIndex					= 0;
			menubar.getAdapter().getView(ChosenMenuIndex, null, null).performClick();
			menubar.setSelection(ChosenMenuIndex);
			menubar.smoothScrollToPosition(ChosenMenuIndex);		
		}
		else
		{
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
	}
	/**
	 * Rebuilds searchhistorylist from the saved string, so its indices line up with both adapters.
	 * split drops the trailing empty piece, so "cat※dog※" gives [" ", "cat", "dog"], and an empty
	 * save gives only the placeholder.
	 */
	void UpdateSearchHistory()
	{
		searchhistorylist.clear();
		searchhistorylist.add(" ");
		String saved					= MainActivity.settings.getString("SearchHistory", "");
		if(!saved.equals(""))
		{
			String[] ary				= saved.split("※");
			for(int i=0; i<ary.length;i++)
			{
				searchhistorylist.add(ary[i]);
			}
		}
		searchhistoryadapter.notifyDataSetChanged();
		menuadapter.notifyDataSetChanged();
	}
	/**
	 * The saved "term※" string without the entry for term. Only a whole entry matches, so a
	 * longer term that ends in this one stays as it is.
	 */
	static String withoutTerm(String saved, String term)
	{
		// Worked example: saved "cat※dog※" with term "dog" becomes "※cat※dog※", then "※cat※", then
		// "cat※". An empty saved gives "※" with no match, and substring(1) gives "".
		return ("※"+saved).replace("※"+term+"※","※").substring(1);
	}
	/**
	 * The text is stored in the arguments under "msg".
	 */
	public static SearchBaseFragment newInstance(String text) {
		SearchBaseFragment f 		= new SearchBaseFragment();
		Bundle b 					= new Bundle();
		b.putString("msg", text);
		f.setArguments(b);
		return f;
	}
	@Override
	public void onDestroyView() {
		// The soft keyboard is hidden and the action bar shown again before the view goes away.
		View view 	= getActivity().getCurrentFocus();
		if(view!=null)
		{
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		MainActivity.showActionBar(true);
		super.onDestroyView();
	}
	/**
	 * Feeds the horizontal menubar from searchhistorylist. The row type decides which layout is
	 * inflated, so a selected row and the placeholder row get their own layouts.
	 */
	public class MenuAdapter extends BaseAdapter
	{

		LayoutInflater inflater;
		class ViewHolder {
	        Button btn;
	        RelativeLayout rl;
	    }

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			ViewHolder holder 			= null;
		    final int arg=arg0;
			if(null == convertView) {
				holder 					= new ViewHolder();
			    inflater 				= (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    // A recycled convertView already matches this position's type, because the list
			    // recycles by getItemViewType; only a new view chooses its layout here.
			    if(getItemViewType(arg0) == 0){
			    	convertView 		= inflater.inflate(R.layout.menu_item, null);
			    }
			    else if(getItemViewType(arg0) == 2){
			    	convertView 		= inflater.inflate(R.layout.menu_item_index, null);
			    }
			    else{
			    	
			    	convertView 		= inflater.inflate(R.layout.menu_item_selected, null);
			    }
			    holder.btn 				= (Button) convertView.findViewById(R.id.button);
			    convertView.setTag(holder);
			}else{
	            holder 					= (ViewHolder) convertView.getTag();
	        } 
			
			// Listeners are set again on every call, because a recycled view may have been bound
			// to another position.
			if(arg==0){
				convertView.setOnClickListener(new OnClickListener_index());
				holder.btn.setOnClickListener(new OnClickListener_index());
				// The placeholder has its own background that shows whether the history view is
				// the active one.
				if(ChosenMenuIndex==0) holder.btn.setBackgroundResource(R.drawable.ic_searchbase_selected);
				else holder.btn.setBackgroundResource(R.drawable.ic_searchbase);

			}
			else{
				convertView.setOnClickListener(new OnClickListener_menu(arg));
				holder.btn.setOnClickListener(new OnClickListener_menu(arg));
			}
			
			// Position 0 shows the blank placeholder text.
			holder.btn.setText(searchhistorylist.get(arg));
			
			return convertView;
		}
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		/**
		 * 2 for the placeholder, 1 for the chosen term, and 0 for the rest. Changing
		 * ChosenMenuIndex and then calling notifyDataSetChanged redraws the rows with the right
		 * layout.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position==0) return 2;
			if(ChosenMenuIndex==position) return 1;
			
			return 0;
		}
		@Override
		public int getCount() {
			return searchhistorylist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	}
	/**
	 * Shows the results for the term at index, starting from its first page.
	 */
	class OnClickListener_menu implements OnClickListener
	{
		int index=0;
		@Override
		public void onClick(View arg0) {
			if(MainActivity.playerwindow.getVisibility()==View.VISIBLE){
				MainActivity.youtubeplayer.pause();
				MainActivity.playerwindow.setVisibility		(View.GONE);
				try{MainActivity.mAdView.setVisibility		(View.GONE);} catch(Exception e) {e.printStackTrace();}
			}
			ll_search.setVisibility(View.GONE);
			ll_finder.setVisibility(View.VISIBLE);
			
			ChosenMenuIndex=index;
			menuadapter.notifyDataSetChanged();
			
			// foundlist is cleared and the adapter reset before the fetch, so stale rows are not
			// shown while the progress dialog is up.
			foundlist.clear();
			listview.setAdapter(null);
			listview.setAdapter(foundcontentviewadapter);
			
			asynctask 				= new AsyncTask_FetchData().execute(index);
		}
		
		public OnClickListener_menu(int idx)
		{
			index=idx;
		}
	}
	/**
	 * Returns to the search box and history list.
	 */
	public class OnClickListener_index implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(MainActivity.playerwindow.getVisibility()==View.VISIBLE){
				MainActivity.youtubeplayer.pause();
				MainActivity.playerwindow.setVisibility		(View.GONE);
				try{MainActivity.mAdView.setVisibility		(View.GONE);} catch(Exception e) {e.printStackTrace();}
			}
			ChosenMenuIndex=0;
			menuadapter.notifyDataSetChanged();
			
			
			MainActivity mainactivity=(MainActivity)getActivity();
			mainactivity.showActionBar(true);
			
			ll_search.setVisibility(View.VISIBLE);
			ll_finder.setVisibility(View.GONE);
			listview.setAdapter(null);
			listview.setAdapter(searchhistoryadapter);
			// The item click listener is put back to the history handler, because onPostExecute
			// changes it to open results.
			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					new OnClickListener_SearchHistory(arg2).onClick(arg1);
				}
	        });
	
		}
		
	}
	/**
	 * Searches the history row at _position. The listview and the menubar use the same indices, so
	 * that index also selects the menubar entry.
	 */
	public class OnClickListener_SearchHistory implements OnClickListener
	{
		int _position=0;
		@Override public void onClick(View v) {
			View view 			= getActivity().getCurrentFocus();
			if(view!=null)
			{
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			int new_index=0;
			// Takes the first entry equal to the clicked one, so with duplicate text the earliest
			// index wins.
			for(int i=0; i<searchhistorylist.size();i++)
				if(searchhistorylist.get(i).equals(searchhistorylist.get(_position)))			
				{
					new_index=i;
					break;
				}
			menubar.setSelection(new_index);
			menubar.smoothScrollToPosition(new_index);

			ll_search.setVisibility(View.GONE);
			ll_finder.setVisibility(View.VISIBLE);
			
			ChosenMenuIndex=new_index;
			menuadapter.notifyDataSetChanged();
			
			listview.setAdapter(null);
			listview.setAdapter(foundcontentviewadapter);
			foundlist.clear();
			asynctask 			= new AsyncTask_FetchData().execute(new_index);
	
		}
		
		public OnClickListener_SearchHistory(int position)
		{
			_position=position;
		}
		
	}
	public class OnClickListener_search implements OnClickListener
	{
		@Override public void onClick(View v) {
			// The box is cleared before checking, so an empty term only shows the toast.
			String term = et_input.getText().toString();
			et_input.setText("");
			if(term.equals(""))
			{
				Toast.makeText(getActivity(), "請輸入要搜尋的影音", Toast.LENGTH_SHORT).show();
				return;
			} 
			
			//update search history
			String oldvalue	= MainActivity.settings.getString("SearchHistory", "");
			// Any earlier copy of the term is removed, so the term is saved once and moves to the
			// front.
			oldvalue		= withoutTerm(oldvalue, term);

			// Worked example: with saved "dog※" and term "cat", the new value is "cat※dog※", which
			// UpdateSearchHistory turns into [" ", "cat", "dog"].
			MainActivity.settings.edit().putString("SearchHistory", term+"※"+oldvalue).commit();

            
			View view 		= getActivity().getCurrentFocus();
			if(view!=null)
			{
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			UpdateSearchHistory();
			
			
			// The term was just prepended, so the search normally finds it at index 1.
			int new_index=-1;
			for(int i=0; i<searchhistorylist.size();i++)
				if(searchhistorylist.get(i).equals(term))			
				{
					new_index=i;
					break;
				}
			// term not found in the history list: nothing to search
			if(new_index==-1)
				return;
			// The menubar scrolls to the term, and ChosenMenuIndex and the fetch below use the
			// same index.
			menubar.setSelection(new_index);
			menubar.smoothScrollToPosition(new_index);

			ll_search.setVisibility(View.GONE);
			ll_finder.setVisibility(View.VISIBLE);
			
			ChosenMenuIndex=new_index;
			menuadapter.notifyDataSetChanged();
			
			listview.setAdapter(null);
			listview.setAdapter(foundcontentviewadapter);
			foundlist.clear();
			asynctask 			= new AsyncTask_FetchData().execute(new_index);
		}
	}
	
	private YouTube youtube;
	/**
	 * Used both as the page size and as the maximum number of ids in one details request.
	 */
	private static final int NUMBER_OF_VIDEOS_RETURNED = 40; 
	/**
	 * Runs on the AsyncTask worker thread. It loads a page of results and their details, stores
	 * the next page token and returns the results, which onPostExecute appends to foundlist on the
	 * UI thread. Any failure is only printed, and the results found before it are returned.
	 */
	public ArrayList<SearchResult> SearchYoutube(String searchword)
	{
        ArrayList<SearchResult> ret_videoinfolist = new ArrayList<SearchResult>();
        try {
			youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT, Auth.JSON_FACTORY, new HttpRequestInitializer() {
			public void initialize(HttpRequest request) throws IOException {}
			}).setApplicationName("FindTube").build();

			// Only the id and snippet parts are requested; details such as duration come from
			// GetVideosDuration.
			YouTube.Search.List search 	= youtube.search().list("id,snippet");
			search.setKey					("YOUR_API_KEY");
			search.setQ						(searchword);
			search.setMaxResults			((long)NUMBER_OF_VIDEOS_RETURNED);
			ret_videoinfolist.clear			();
			// An empty token asks for the first page; otherwise the token from the previous call
			// asks for the page after it.
			search.setPageToken(nextToken);

			SearchListResponse searchResponse = search.execute();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult aSearchResultList : searchResultList)
				{
					ResourceId rId = aSearchResultList.getId();
					// Only videos and playlists are kept, so other kinds in the response never
					// reach foundlist.
					if (rId.getKind().equals("youtube#video") || rId.getKind().equals("youtube#playlist"))
					{						
						ret_videoinfolist.add				(aSearchResultList);
						
					}
				}
				// The details are fetched before returning, so the rows can show durations as soon
				// as the page is appended.
				GetVideosDuration(ret_videoinfolist);

				// Updated only when a response with items arrives; after a failure the token stays
				// as it was.
				nextToken					= searchResponse.getNextPageToken();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret_videoinfolist;
	}
	/**
	 * Rounds to the nearest pixel. Worked example: with density 2.0, 12 dp gives 24.5, which is
	 * cast down to 24.
	 */
	public int DPPixels(int value)
	{
		float scale 								= this.getResources().getDisplayMetrics().density;
		return (int) ((value*scale + 0.5f));
	}
	/**
	 * The argument is the index of a term in searchhistorylist, or -1 for the next page of the
	 * chosen term. The result is not used; the page is passed through found.
	 */
	private  class AsyncTask_FetchData extends AsyncTask<Integer, Integer, Integer> {
		int position=0;
		ArrayList<SearchResult> found	= new ArrayList<SearchResult>();

		@Override
		protected Integer doInBackground(Integer... positionindex) {
			// position is kept so that onPostExecute can tell a page continuation from a new term.
			if (!isCancelled()) {
				position		= positionindex[0];
				// A page continuation searches the chosen term again from nextToken; a new term
				// starts from the first page.
				if(positionindex[0]==-1)
					found = SearchYoutube		(searchhistorylist.get(ChosenMenuIndex));
				else {
					nextToken					= "";
					found = SearchYoutube		(searchhistorylist.get(positionindex[0]));
				}
			}
			return 0;
		}
		/**
		 * Runs on the UI thread before doInBackground. Each fetch shows a fresh dialog and stores
		 * it in mpDialog.
		 */
		@Override
		 protected void onPreExecute() {
			mpDialog = ProgressDialog.show(SearchBaseFragment.this.getActivity(), "資訊下載中", "請稍候片刻...", true);
			super.onPreExecute();
		}
		@Override
	    protected void onPostExecute(Integer result) {
	        if (!isCancelled()) {
				if(mpDialog != null)
					mpDialog.dismiss();
				// The list the adapter reads changes here, on the UI thread.
				foundlist.addAll(found);
				foundcontentviewadapter.notifyDataSetChanged();

	        	// A new term resets the adapter so the list starts at the top; a continuation only
	        	// notifies, so the scroll position is kept.
	        	if(position!=-1)
				{
					listview.setAdapter(null);
					listview.setAdapter(foundcontentviewadapter);
					
				}
	        	
				// From now on a row click opens a result rather than a history entry.
				listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						new OnClickListener_item(arg2).onClick(arg1);
					}
				});
				
	        	
	        }
	        super.onPostExecute(result);
	    }
	}
	/**
	 * Binds one row per foundlist entry, with live state, duration, playlist badge, publish date,
	 * thumbnail and a viewed marker.
	 */
	public class FoundContentViewAdapter extends BaseAdapter{

		String iconType;
		
		class ViewHolder {
	        TextView tv_title, tv_publish, tv_desc, tv_live, tv_viewed, tv_playlist, tv_duration;
	        ImageView thumbnail;
	        ImageButton btn_info;
	    }

		@Override public View getView(final int position, View convertView, ViewGroup arg2) {
			
			ViewHolder holder 		= null;
			if(null == convertView) {
				holder 				= new ViewHolder();
			    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView 		= inflater.inflate(R.layout.videoitem, null);
			    holder.tv_title 	= (TextView) 	convertView.findViewById(R.id.tv_title);
			    holder.tv_publish 	= (TextView) 	convertView.findViewById(R.id.tv_publish);
			    holder.tv_desc 		= (TextView) 	convertView.findViewById(R.id.tv_desc);
			    holder.thumbnail 	= (ImageView) 	convertView.findViewById(R.id.thumbnail);
			    holder.tv_live 		= (TextView) 	convertView.findViewById(R.id.tv_live);
			    holder.tv_viewed 	= (TextView) 	convertView.findViewById(R.id.tv_viewed);
			    holder.tv_playlist 	= (TextView) 	convertView.findViewById(R.id.tv_playlist);
			    holder.btn_info 	= (ImageButton) convertView.findViewById(R.id.btn_info);
			    holder.tv_duration 	= (TextView) 	convertView.findViewById(R.id.tv_duration);
			    convertView.setTag(holder);
			    
			}else{
	            holder 				= (ViewHolder) convertView.getTag();
	        } 
			
			// The duration is hidden first, because a recycled row may still show the duration of
			// another result.
			holder.tv_duration.setVisibility(View.GONE);
			
			// The live and upcoming badges take the place of the duration; only other results look
			// up medialist_info.
			if(foundlist.get(position).getSnippet().getLiveBroadcastContent().equals("live"))
			{
				holder.tv_live.setVisibility(View.VISIBLE);
				holder.tv_live.setBackgroundColor(Color.parseColor("#AA0000"));
				holder.tv_live.setText("現場直播");
			}
			else if(foundlist.get(position).getSnippet().getLiveBroadcastContent().equals("upcoming"))
			{
				holder.tv_live.setVisibility(View.VISIBLE);
				holder.tv_live.setBackgroundColor(Color.parseColor("#000000"));
				holder.tv_live.setText("直播尚未開始");
			}
			else
			{
				holder.tv_live.setVisibility(View.GONE);
				
				//duration
				if(
						medialist_info.containsKey(
								foundlist.get(position).getId().getVideoId()
							)
				)
				{
					// The duration is shown only once GetVideosDuration has stored the video's
					// details; until then the row has none.
					String duration=medialist_info.get(foundlist.get(position).getId().getVideoId()).getContentDetails().getDuration();
					if(!duration.equals(""))
					{
						holder.tv_duration.setVisibility(View.VISIBLE);
						holder.tv_duration.setText(getDurationString(duration));
					}
					
				}
			}
			// A playlist result has its own badge, and the badge is set on every call to keep
			// recycled rows right.
			if(foundlist.get(position).getId().getKind().equals("youtube#playlist")){
				holder.tv_playlist.setVisibility(View.VISIBLE);
			}
			else{
				holder.tv_playlist.setVisibility(View.GONE);
			}
			
			holder.tv_title.setText(foundlist.get(position).getSnippet().getTitle());
			// The publish time becomes a local year-month-day string. The Date year counts from
			// 1900 and its month from 0, hence the +1900 and +1.
			DateTime dtime 			= foundlist.get(position).getSnippet().getPublishedAt();
			Date date 				= new Date(dtime.getValue());
			holder.tv_publish.setText(String.format("%04d-%02d-%02d",date.getYear()+1900,date.getMonth()+1, date.getDate())+" 更新");

			// The info dialog shows the medium thumbnail, title, description and channel; its
			// second button opens the video's watch page through ACTION_VIEW.
			holder.btn_info.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tv_desc 		= new TextView(SearchBaseFragment.this.getActivity());
					tv_desc.setTextSize		(TypedValue.COMPLEX_UNIT_DIP,16);
					tv_desc.setTextColor	(Color.parseColor("#666666"));
					tv_desc.setPadding		(DPPixels(12), DPPixels(4), DPPixels(12), DPPixels(4));
					SpannableString 
							s				= new SpannableString(foundlist.get(position).getSnippet().getTitle()+"\n\n"+foundlist.get(position).getSnippet().getDescription()+"\n\n影片所在頻道：\n"+foundlist.get(position).getSnippet().getChannelTitle());
					tv_desc.setText			(s);
					tv_desc.setMovementMethod(LinkMovementMethod.getInstance());
					LinearLayout ll=new LinearLayout(SearchBaseFragment.this.getActivity());
					ll.setOrientation		(LinearLayout.VERTICAL);
					ImageView iv			= new ImageView(SearchBaseFragment.this.getActivity());
					iv.setLayoutParams		(new LayoutParams(LayoutParams.MATCH_PARENT, DPPixels(200)));
					// The shared image loader's scale type is set before loading into the dialog's
					// image view.
					imageloader.ScaleForReady	= ScaleType.FIT_CENTER;
					try{imageloader.DisplayImage		(foundlist.get(position).getSnippet().getThumbnails().getMedium().getUrl(), iv);} catch(Exception e){}
					ll.setBackgroundColor	(Color.TRANSPARENT);
					iv.setBackgroundColor	(Color.parseColor("#000000"));
					ll.addView(iv);
					ll.addView(tv_desc);
					AlertDialog alertDialog = new AlertDialog.Builder(SearchBaseFragment.this.getActivity()).setIcon(R.drawable.ic_launcher).setView(ll).setCancelable(true).setPositiveButton("關閉", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {        
			            }
					}).setNegativeButton("開啟YouTube", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent 	= new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+foundlist.get(position).getId().getVideoId()));
							startActivity(intent);
		
			            }
					}).create();
					alertDialog.show();
				}
			});
			holder.tv_desc.setText(foundlist.get(position).getSnippet().getDescription());
			
			try{imageloader.DisplayImage(foundlist.get(position).getSnippet().getThumbnails().getMedium().getUrl(), holder.thumbnail);} catch(Exception e){}
			
			
			// The viewed marker appears once OnClickListener_item has saved a LASTTIME_ key for
			// this video id.
			if(MainActivity.settings.contains("LASTTIME_"+foundlist.get(position).getId().getVideoId()))
				holder.tv_viewed.setVisibility(View.VISIBLE);
			else holder.tv_viewed.setVisibility(View.GONE);
			convertView.setOnClickListener(new OnClickListener_item(position));
			return convertView;
		}
		@Override
		public int getCount() {
			return foundlist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
	}
	/**
	 * Acts on the result at _position: a video is played, and a playlist opens in a
	 * VideoListFragment.
	 */
	public class OnClickListener_item implements OnClickListener
	{
		int _position;
		public OnClickListener_item(int position)
		{
			_position=position;
		}
		@Override public void onClick(View v) {
			if(foundlist.get(_position).getId().getKind().equals("youtube#video"))
			{
				// When the current time in milliseconds is a multiple of fsfreq and an
				// interstitial is loaded, the ad is shown instead, and this click does not play
				// the video.
				if(new Date().getTime()%MainActivity.fsfreq==0 && MainActivity.fullad_loaded){
				
					MainActivity.mInterstitialAd.show();
					MainActivity.fulladcontainer.setVisibility(View.VISIBLE);
				}
				else{
					try
					{
						Toast.makeText(getActivity(), foundlist.get(_position).getSnippet().getTitle(), Toast.LENGTH_SHORT).show();
						// A saved time of 0 or no saved key plays from the start; any other value
						// is passed on as the resume point.
						int lasttime = MainActivity.settings.getInt("LASTTIME_"+foundlist.get(_position).getId().getVideoId(), 0);
						if(lasttime==0)
							MainActivity.PlayYoutubeVideo(foundlist.get(_position).getId().getVideoId());
						else
							MainActivity.PlayYoutubeVideo(foundlist.get(_position).getId().getVideoId(), lasttime);
						// The key is created with 0 after the first play, so the row's viewed
						// marker appears once notifyDataSetChanged redraws it.
						if(!MainActivity.settings.contains("LASTTIME_"+foundlist.get(_position).getId().getVideoId()))
							MainActivity.settings.edit().putInt("LASTTIME_"+foundlist.get(_position).getId().getVideoId(), 0).commit();
						foundcontentviewadapter.notifyDataSetChanged();
					}
					catch(Exception e){		}
				}
			}
			else if(
					foundlist.get(_position).getId().getKind().equals("youtube#playlist")
				)
			{
				// The playlist id and title are passed to VideoListFragment in its arguments
				// bundle.
				String playlistid=foundlist.get(_position).getId().getPlaylistId();
				String title=foundlist.get(_position).getSnippet().getTitle();
				
				Bundle bundle 		= new Bundle();
				bundle.putString("playlistid", playlistid);
				bundle.putString("title", title);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				
				VideoListFragment fragment = new VideoListFragment();
				fragment.setArguments(bundle);
				transaction.setCustomAnimations(
						R.anim.slide_in_from_right, 
						R.anim.slide_out_to_right,
						R.anim.slide_in_from_right, 
						R.anim.slide_out_to_right
				);
				// The fragment replaces the container and is added to the back stack, so back
				// returns to these results.
				transaction.replace(R.id.fragment_container, fragment, "VideoListFragment");
				transaction.addToBackStack(null);
				transaction.commit();			
				Log.d("ct", "test");
					
			}
		}
		
	}
	/**
	 * Shows the saved terms in listview. Position 0 is the placeholder row; every other row can
	 * search its term or remove it.
	 */
	public class SearchHistoryAdapter extends BaseAdapter{
		String iconType;
		
		class ViewHolder {
	        TextView tv_term;
	        Button btn_remove;
	    }

		@Override public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			// Type 0 is used only for the placeholder, so it keeps its own layout when views are
			// recycled.
			if(position==0) return 0;
			return 1;
		}
		@Override public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder 		= null;
			if(null == convertView) {
				holder 				= new ViewHolder();
			    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    if(getItemViewType(position) == 0){
		    		convertView 	= inflater.inflate(R.layout.searchitem_null, null);
			    }
			    else{
			    	convertView 	= inflater.inflate(R.layout.searchitem, null);
			    }
			    holder.tv_term 		= (TextView)convertView.findViewById(R.id.tv_term);
			    holder.btn_remove 	= (Button)convertView.findViewById(R.id.btn_remove);
			    convertView.setTag(holder);
			}else{
	            holder 				= (ViewHolder) convertView.getTag();
	        }
			
			// The placeholder row has no text or listeners set.
			if(getItemViewType(position) == 0)
				return convertView;

			holder.tv_term.setText(searchhistorylist.get(position));
			
			
			
			// Removes this term from the saved string and reloads both lists, so the rows and the
			// menubar shift up by one.
			holder.btn_remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String oldvalue	= MainActivity.settings.getString("SearchHistory", "");
					oldvalue		= withoutTerm(oldvalue, searchhistorylist.get(position));
					
					MainActivity.settings.edit().putString("SearchHistory", oldvalue).commit();
			 
	            	UpdateSearchHistory();

	            }
	        });			
			
			// A row click searches its term, the same way as picking it in the menubar.
			convertView.setOnClickListener(new OnClickListener_SearchHistory(position));
			return convertView;
			
		
		}
		@Override
		public int getCount() {
			return searchhistorylist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	}
	
	/**
	 * Turns a duration of hours, minutes and seconds into text with unit suffixes. Empty or "PT0S"
	 * returns "", and the caller shows that as blank.
	 */
	public String getDurationString(String duration)
	{
		// ISO 8601 duration, e.g. PT42M33S
		if(duration.equals("")) return "";
		if(duration.equals("PT0S")) return "";
		// The leading "PT" is dropped, so "PT42M33S" becomes "42M33S".
		duration					= duration.substring(2);
		long sum 					= 0;
		String units []				= new String[]{"H","M","S"};
		int values []				= new int[]{3600,60,1};
		for(int i=0; i<units.length; i++)
		{
			// Worked example: "42M33S" has no H; M is at 2, so 42 counts as 2520 seconds and the
			// rest is "33S"; S is at 2, which adds 33. Each unit is read only from the text left
			// after the one before it.
			int index=duration.indexOf(units[i]);
			if(index!=-1)
			{
				String value=duration.substring(0, index);
				sum += Integer.parseInt(value)*values[i]*1000;
				duration=duration.substring(value.length()+1);
				
			}
		}
		// Back from milliseconds to seconds: 2553 in the example.
		sum=sum/1000;
		
		// The largest non-zero unit decides the form: 2553 seconds has 0 hours, so it becomes 42
		// minutes and 33 seconds.
		if(sum/3600>0)
			return sum/3600+"時"+sum%3600/60+"分"+sum%60+"秒";
		else if(sum%3600/60>0)
			return sum%3600/60+"分"+sum%60+"秒";
		else
			return sum%60+"秒";
	}
	
	/**
	 * Fetches details, including duration, for up to NUMBER_OF_VIDEOS_RETURNED of the results in
	 * one videos request, and stores them in medialist_info by video id. An IOException is only
	 * printed.
	 */
	void GetVideosDuration(ArrayList<SearchResult> items)
	{
		//get videos'DURATION
		try {
			youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT, Auth.JSON_FACTORY, new HttpRequestInitializer() {
			public void initialize(HttpRequest request) throws IOException {}
			}).setApplicationName("FindTube").build();

			YouTube.Videos.List videolist			= youtube.videos().list("id,contentDetails,snippet,status");
			String ids 						= "";
			// Caps the number of ids at the page size, which is also the request's maximum result
			// count.
			int count 						= items.size()>NUMBER_OF_VIDEOS_RETURNED?NUMBER_OF_VIDEOS_RETURNED:items.size();
			for(int index=0; index<count; index++)
			{
			    ids	= ids+ items.get(index).getId().getVideoId()+",";
			}
			// The ids are joined with commas, and the string keeps a trailing comma.
			videolist.setId                     (ids);
			videolist.setKey("YOUR_API_KEY");
			videolist.setMaxResults((long)NUMBER_OF_VIDEOS_RETURNED);
			
		    VideoListResponse _videolist_info = videolist.execute();
		    // Each returned video is stored under its id, which is the key the result rows look
		    // up.
		    for(int i=0; i<_videolist_info.getItems().size();i++)
		    {
		    	medialist_info.put(_videolist_info.getItems().get(i).getId(),_videolist_info.getItems().get(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	class PLAYLISTITEM
	{
		String id, name, pic;
	}
}
