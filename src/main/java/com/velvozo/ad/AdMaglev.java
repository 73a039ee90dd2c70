/*
 * Shows a draggable floating image ad in a PopupWindow laid over the host Activity's window.
 * getAdMaglev stores the zone and requests an ad, setAd checks the response and starts
 * imgDownloadTask, and that task tells the listener whether loading succeeded. The host then calls
 * show, which builds a static or animated image view and adds a bobbing hand image and a close
 * button below and on it. show also places the popup at the location given at construction and
 * fires impression, view and third-party trackers. The response rdo, the ad id Andid and the zone
 * Zone are read by every tracking and click path, so show must follow a successful load.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.AdManageListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AdMaglev extends RelativeLayout{
	/**
	 * Location constants are bit values combined with | and matched by exact value in
	 * setAdInitLocation. BOTTOM (5) and CENTER (7) share bits with TOP (1), but equality matching
	 * keeps the combinations apart: TOP|LEFT is 17, BOTTOM|LEFT is 21 and CENTER|LEFT is 23.
	 */
	public static final int BOTTOM=5;
	//to Bottom position
	public static final int CENTER=7;
	//to Center position
	public static final int TOP=1;
	//to top position
	public static final int LEFT=16;
	//to Left position
	public static final int RIGHT=32;
	//to Right position

	private static final String  TAG="AdMaglev";
	private Context mContext;
	/**
	 * Holds the construction context cast to Activity; its window's decor view is the anchor the
	 * popup is shown on.
	 */
	private Activity mActivity;
	/**
	 * rlContent holds the ad view, the hand image and the close button, and is added to this
	 * layout, which is the popup's content.
	 */
	private RelativeLayout rlContent,mainContentView;
	private PopupWindow popupWindow;
	private DisplayMetrics dism;
	private AdMaglevListener madMaglevListener;
	private ImageView imageH,imageP,ivCancel;
	/**
	 * dwnX/dwnY hold the touch point inside the view at ACTION_DOWN, popupWindowX/Y the popup's
	 * current position, ckisClickCount the MOVE events of the current gesture, and statusBarHeight
	 * the top limit for placing and dragging.
	 */
	private int dwnX,dwnY,popupWindowX,popupWindowY,Zone,viewLocation,ckisClickCount,statusBarHeight;
	private float windowW,windowH;
	/**
	 * Last ad response; it stays null until setAd receives a non-null result, and show, tracking
	 * and click handling all dereference it.
	 */
	private WebServiceDO.ResultDO rdo;
	private List<Bitmap> imgBitmapList;
	/**
	 * Andid starts as "0" and is replaced by the ad id from the request callback; egModeDebugInfo
	 * is the key that setFeebackTrack compares to decide whether to log track URLs.
	 */
	private String Andid="0",egModeDebugInfo;
	 private ArrayList<String> clickTrackUrlArray=new ArrayList<String>();
	private boolean ckisClick=true;
	/**
	 * Screen position computed by setAdInitLocation and passed to showAtLocation.
	 */
	private int ad_x=0,ad_y=0;
	/**
	 * For debug use
	 * */
	public boolean outputDebugInfo;
	
	
	/**
	 * Leaves viewLocation at 0, which matches no case in setAdInitLocation, so the popup opens at
	 * the left edge just below the status bar.
	 */
	public AdMaglev(Context context) {
		super(context);
		init(context);
	}
	
	public AdMaglev(Context context,int location) {
		super(context);
		init(context,location);
	}
	
	/**
	 * Runs no init, so the display metrics, screen size and Activity are not captured by this
	 * constructor.
	 */
	public AdMaglev(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void init(Context context){
		mContext = context;
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		mActivity = (Activity)context;
		dism = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Screen size is read once here and later used both for the start position and for
		// clamping drags.
		wm.getDefaultDisplay().getMetrics(dism);
		windowH = dism.heightPixels;
		windowW = dism.widthPixels;
		
		/**
		 * To modify the status of attribute outputDebugInfo for turn on/off debug info. <br>
		 * @param  true  output debug info. <br> false to stop output debug info.
		 * */
		outputDebugInfo = false;
	}
	private void init(Context context,int location){
		init(context);
		viewLocation = location;
	}
	/**request AdMaglev entered position and  zone**/ 
	/**
	 * To send AdMaglev requests with handmode.
	 * @param  zoneId The ID of your zone.
	 * */
	public void getAdMaglev(int zoneId){
		// Zone is kept because the request and every track URL carry it.
		Zone = zoneId;	
		requestAd();		
	}
			
	/**
	 * To use <b>setOnAdMaglevListener</b> to control <b>AdMaglevListener</b>
	 * */
	public void setOnAdMaglevListener(AdMaglevListener madListener) {
		madMaglevListener = madListener;
	}
	
	private void requestAd(){
		// The ad request runs asynchronously; each result comes back only through the listener
		// callbacks below.
		AdManage.AdRequest request = new AdManage.AdRequest(getContext());
		request.setZoneId(String.valueOf(Zone));
		request.setOnAdManageLoaded(new AdManageListener() {
			public void getJsonObj(WebServiceDO.ResultDO result, String adid) {
				// The ad id is stored before setAd so that every tracker sent from then on carries
				// it.
				Andid = adid;
				setAd(result);
			}

			@Override
			public void getOnRequestErrorURL(String errorURL) {
				// An empty error URL means there is nothing to report, but the listener is still
				// told of the failure.
				if(!("").equals(errorURL)){
					setFeebackTrack(7,errorURL);
				}
				if(madMaglevListener!=null){
					madMaglevListener.onFailToAdMaglev();
				}
			}
			// This request fetches only the ad itself, so third-party results are not handled
			// here.
			public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyResult){}
		});
		request.execute();
	}
	
	/**handle the ad response and start loading the banner image**/ 
	private void setAd(WebServiceDO.ResultDO result){
		if(result !=null){
			rdo=result;
			if(outputDebugInfo){
				// Prints the raw response JSON held statically by the request class.
				Log.d(TAG, AdManage.AdRequest.jsonValue);//show json string for debug in development stage 
			}
			// A result of "0" counts as no ad, and no download starts.
			if(rdo.result.equals("0")){
				if(madMaglevListener!=null){
					madMaglevListener.onFailToAdMaglev();
				}
			}else{
				// Only banner type 18 is handled; the listener hears of success or failure later,
				// from the download task's onPostExecute.
				if(rdo.item.bannerType == 18){
					new imgDownloadTask().execute(rdo.item.bannerImage);
				}else{
					Log.d("Velvozo-debug", outputDebugInfo?"Can't find effective bannertype":"");
					if(madMaglevListener!=null){
						madMaglevListener.onFailToAdMaglev();
					}
				}
			}
		}else{
			// A null response is reported as an error track with fixed parameters before the
			// listener is told of the failure.
			setFeebackTrack(7, MessageFormat.format("https://t.holmesmind.com/e?p={0}&errorType={1}", "0","1"));
			if(madMaglevListener!=null){
				madMaglevListener.onFailToAdMaglev();
			}
		}
	}
	
	/**select AdView to show**/ 
	public void show(){
		// The ad must have loaded first. A URL containing ".gif" in any case (for example
		// "banner.GIF") takes the animated path; otherwise the first bitmap from imgBitmapList is
		// shown, and that list is set only after a successful non-GIF download.
		View v = null;
		if(rdo.item.bannerType == 18){
			if(rdo.item.bannerImage.toLowerCase().contains(".gif")){
				v = buildTypeGifView(rdo.item.bannerImage);				
			}else{
				v = buildTypeImageView(imgBitmapList.get(0));	
			}
			setAdMaglev(v);
		}else{
			Log.e("Velvozo-debug", "BannerType is fail NB!");
		}
		
	}
	
	private View buildTypeImageView(Bitmap imgBitmap){
		ImageView imageV = new ImageView(getContext());
		imageV.setImageBitmap(imgBitmap);
		// Id 2 is what setClose uses to align the close button to this view; the hand image takes
		// id 1.
		imageV.setId(2);
		return imageV;
	}
	
	private View buildTypeGifView(String url){
		final GifImageView gifImageView = new GifImageView(getContext());
		gifImageView.swtow = true;
		// The GIF bytes are fetched here for display, apart from the download task, which only
		// checked this URL's HTTP status; the animation starts when the bytes arrive.
		new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startAnimation();
			}
		}.execute(url);
		gifImageView.setId(2);
		gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return gifImageView;
	}
	
	private void onClickAd(String AdUrl){
		try {
			// Tracking runs only after startActivity returns, so a failed launch sends no click
			// trackers and reports the exception instead.
			Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(AdUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			setFeebackTrack(4, "");
			setFeebackTrack(5, "");
			setThirdPatryClickTrackUrl();
			if(madMaglevListener!=null){
    			madMaglevListener.onClickToAdMaglev();
	        }
		} catch (ActivityNotFoundException e) {
			AdManage setURLManage = new AdManage();
			
			String zoneID = String.valueOf(Zone);
			if(zoneID.length()<1){
				zoneID = "0";
			}
			
			if(Andid.length()<1){
				Andid = "0";
			}
			
			String mDeviceName = DeviceInfo.getDeviceName();
			if(mDeviceName==null || mDeviceName.length()<1){
				mDeviceName = "No Data";
			}
			String mRelease = android.os.Build.VERSION.RELEASE;
			if(mRelease==null || mRelease.length()<0){
				mRelease = "No Data";
			}
			
			StringBuilder errorDetail = new StringBuilder();
			errorDetail.append(String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,WebServiceDO.VERSION,mDeviceName,mRelease));
			java.io.CharArrayWriter  charArr = new java.io.CharArrayWriter();
			java.io.PrintWriter pw = new java.io.PrintWriter(charArr);
			e.printStackTrace(pw);
			pw.close();
			String strException = String.format("%s\n%s", errorDetail.toString(), charArr.toString()); 
		    setURLManage.sendException(zoneID,Andid,strException,"ActivityNotFoundException");  
		} catch (Exception e) {
			// Any other failure while opening the link is reported the same way, tagged
			// "Exception".
			AdManage setURLManage = new AdManage();
			
			String zoneID = String.valueOf(Zone);
			if(zoneID.length()<1){
				zoneID = "0";
			}
			
			if(Andid.length()<1){
				Andid = "0";
			}
			
			String mDeviceName = DeviceInfo.getDeviceName();
			if(mDeviceName==null || mDeviceName.length()<1){
				mDeviceName = "No Data";
			}
			String mRelease = android.os.Build.VERSION.RELEASE;
			if(mRelease==null || mRelease.length()<0){
				mRelease = "No Data";
			}
			
			StringBuilder errorDetail = new StringBuilder();
			errorDetail.append(String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,WebServiceDO.VERSION,mDeviceName,mRelease));
			java.io.CharArrayWriter  charArr = new java.io.CharArrayWriter();
			java.io.PrintWriter pw = new java.io.PrintWriter(charArr);
			e.printStackTrace(pw);
			pw.close();
			String strException = String.format("%s\n%s", errorDetail.toString(), charArr.toString()); 
		    setURLManage.sendException(zoneID,Andid, strException,"Exception");  
		}   
	}

	private void setAdMaglev(View view){
		imageH = new ImageView(getContext());
		// Id 1 tags the hand image; the ad view takes id 2.
		imageH.setId(1);
		imageH.setScaleType(ImageView.ScaleType.FIT_XY);
		imageH.setImageBitmap(AdImage.up());
		combinationAdViewtoPopContent(view, imageH);
		
	}
	private void combinationAdViewtoPopContent(View popView,ImageView handImage){
		rlContent = new RelativeLayout(getContext());
		// The content area is 100x150 dp: the 100x100 dp ad on top and a 50x50 dp hand centered
		// beneath it. At density 2 this gives 200x300 px, with the hand at x = 100 - 50 = 50 px
		// and y = 200 px.
		LayoutParams rlParams = new LayoutParams((int) (100*dism.density), (int) (150*dism.density));
		rlContent.setLayoutParams(rlParams);
		LayoutParams pvParams = new LayoutParams((int) (100*dism.density),(int) (100*dism.density));
		rlContent.addView(popView,pvParams);
		LayoutParams igParams = new LayoutParams((int) (50*dism.density),(int) (50*dism.density));
		rlContent.addView(handImage, igParams);
		handImage.setX((100 *dism.density)/2-(50*dism.density)/2 );
		handImage.setY(100*dism.density);
		setHandUpDown(handImage);
		setClose(rlContent, popView);
		// Both the content and this layout are raised so that they sit above any earlier children.
		rlContent.bringToFront();
		addView(rlContent);		
		bringToFront();
		popupWindowX = 0;
		popupWindowY = 0;
		// The popup's content is this AdMaglev itself, sized to wrap the content.
		popupWindow = new PopupWindow(this,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		statusBarHeight = 0;
		// The status bar height comes from the platform dimen resource; when that resource is not
		// found it stays 0.
		int statusBarHeightID = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(statusBarHeightID>0){
			statusBarHeight = 
					getResources().getDimensionPixelSize(statusBarHeightID);
		}
		// The status bar height goes in as popY, so top placements and the default position sit
		// just below it.
		setAdInitLocation(popupWindowX, statusBarHeight);
		// set view show location, on the activity's window: this view is the popup's content
		popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, ad_x, ad_y);	
		
		// Drag and click handling is attached to the whole layout, so the hand image moves with
		// the ad.
		setAdViewTouch(this, true, popView);
		// These trackers fire once for each show, after the popup is on screen.
		setFeebackTrack(1, rdo.item.impTarck);
		setFeebackTrack(2, "");
		setFeebackTrack(3, "");
		setFeebackTrack(8, "");
		setThirdPartyTrackUrl();
		// The view ping is scheduled only if the popup is showing at this moment.
		setActiveViewLog();
	}

	private void setAdInitLocation(int popX,int popY){
		// Screen size is in pixels and the ad size is converted from dp. For example, at width
		// 1080 and density 3, adW is 300, so a centered x is 540 - 150 = 390; at height 1920, adH
		// is 450, so a bottom y is 1920 - 450 = 1470.
		float screenW = windowW, screenH = windowH;
		float adW = 100 * dism.density, adH = 150 * dism.density;
		if(viewLocation == (TOP | LEFT)){
			//to top and Left position
			ad_x = popX;
			ad_y = popY;
		}else if(viewLocation == TOP){
			//to top and center position
			ad_x = (int)((screenW/2)-(adW/2));
			ad_y = popY;
		}else if(viewLocation == (TOP | RIGHT)){
			//to top and right position
			ad_x = (int)((screenW)-adW);
			ad_y = popY;
		}else if(viewLocation == (CENTER | LEFT)){
			//to center and left position
			ad_x = popX;
			ad_y = (int)((screenH/2)-(adH/2));
		}else if(viewLocation == (CENTER | RIGHT)){
			//to center and right position
			ad_x = (int)((screenW) - (adW));
			ad_y = (int)((screenH/2)-(adH/2));
		}else if(viewLocation == (BOTTOM | LEFT)){
			//to Bottom and Left position
			ad_x = popX;
			ad_y = (int)(screenH-adH);
		}else if(viewLocation == BOTTOM){
			//to Bottom and center position
			ad_x = (int)((screenW/2)-(adW/2));
			ad_y = (int)(screenH-adH);
		}else if(viewLocation == (BOTTOM | RIGHT)){
			//to Bottom and right position
			ad_x = (int)((screenW) - (adW));
			ad_y = (int)(screenH-adH);
		}else{
			//set popupWindow initialize view location.
			ad_x = popX;
			// Any unmatched value, such as 0, CENTER alone or LEFT alone, uses the passed-in
			// position.
			ad_y = popY;
		}
	}
	
	private void setHandUpDown(ImageView handView){		
		// The hand moves 50 px up and back; REVERSE makes each one-second leg run backward, and
		// INFINITE repeats it for as long as the view lives.
		TranslateAnimation animation = new TranslateAnimation(0, 0,0, -50);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		handView.setAnimation(animation);
		animation.start();		
	}
	/**
	 * 设置view的拖动与点击监听事件
	 * */
	private void setAdViewTouch(ViewGroup rlStatusAD,boolean isTouch,View popView){
		// On ACTION_DOWN the touch point inside the view is stored. Each MOVE sets the popup's
		// position to the raw screen point minus that offset, so the grabbed spot stays under the
		// finger.
		dwnX = 0;
		dwnY = 0;
		final boolean swOpen = isTouch;
		rlStatusAD.setOnTouchListener(new View.OnTouchListener() {								
			public boolean onTouch(View view, MotionEvent event) {
				if(swOpen){
					switch (event.getAction()) { 
			            case MotionEvent.ACTION_DOWN:
			            	dwnX = (int)event.getX();
			            	dwnY = (int)event.getY();
			            
			                // Returning false on DOWN and MOVE leaves the gesture to the click
			                // listener as well.
			                return false;
			            case MotionEvent.ACTION_MOVE:	
			            	ckisClickCount ++;
			            	int movingX = (int) (event.getRawX()-dwnX);
			            	int movingY = (int) (event.getRawY()-dwnY);
			            	// A MOVE whose computed x or y is exactly 0 is not applied and marks
			            	// the gesture as not a drag.
			            	if(movingX!=0&&movingY!=0){
			            		popupWindowX = movingX;
			        			popupWindowY = movingY;
			        			if(popupWindowX<=0){
			        				popupWindowX = 0;
			        			}else if(popupWindowX>=windowW){
			        				popupWindowX = (int)(windowW-getWidth());
			        			}
			        			// y is kept no higher than the status bar and pulled back only at
			        			// or past the full screen height.
			        			if(popupWindowY<=statusBarHeight){
			        				popupWindowY = statusBarHeight;
			        			}else if(popupWindowY>=windowH){
			        				popupWindowY = (int)(windowH-getHeight());
			        			}
			        			// Passing MATCH_PARENT (-1) as width and height tells
			        			// PopupWindow.update to keep the current size and change only the
			        			// position.
			        			popupWindow.update(popupWindowX, popupWindowY,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			        			ckisClick = true;
			            	}else{ckisClick =false;}         			
			               
			                return false;
			                
			            case MotionEvent.ACTION_UP:
			            	// A gesture with at most 5 MOVE events returns false so the click
			            	// fires. A longer one returns ckisClick, which is true when its last
			            	// MOVE moved the popup, consuming the UP and suppressing the click.
			            	if(ckisClickCount <=5){
			            		ckisClickCount = 0;
			            		return false;
			            	}else{
			            		ckisClickCount = 0;
								return ckisClick;
			            	}
			                
						default:
							break;
					}
					return true;
				}
				return false;
			}
		});
		rlStatusAD.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { 
            	
            	// The second if is the body of the first: only bannerUrlType "2" with a bannerUrl
            	// other than the literal text "null" opens the link.
            	if(rdo.item.bannerUrlType!=null && rdo.item.bannerUrlType.equals("2"))
                if(!rdo.item.bannerUrl.equals("null")){
        			onClickAd(rdo.item.bannerUrl);
        			
        	        }            	
            }
        });
	}
	
	private void setActiveViewLog(){
		if((popupWindow != null) && popupWindow.isShowing()){
			// The Handler is bound to the calling thread's looper, and the ping is sent one second
			// later without checking the popup again.
			Handler delayHandler = new Handler();
			delayHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					setFeebackTrack(6, "");
				}
			}, 1000);			
		}
		
	}
	
	private void setClose(RelativeLayout rlContent,View popView){
		// A 25 dp close button is pinned to the ad view's top-right corner through its id.
		LayoutParams ivCancleParams = new LayoutParams((int) (25*dism.density), (int) (25*dism.density));
		ivCancleParams.addRule(RelativeLayout.ALIGN_RIGHT, popView.getId());
		ivCancleParams.addRule(RelativeLayout.ALIGN_TOP, popView.getId());
		ivCancel = new ImageView(getContext());
		ivCancel.setImageBitmap(AdImage.dialogClose());
		rlContent.addView(ivCancel,ivCancleParams);
		ivCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Views are removed before the popup is dismissed, and the listener is told after
            	// both.
            	removeAllViews();
            	popupWindow.dismiss();
            	if(madMaglevListener!=null){
        			madMaglevListener.onCloseToAdMaglev();
	            }
            }
        });
	}
	
	/**
	 * Track types: 1 is the impression URL with "&d=2" added; 2 and 4 are the imp and click
	 * requests built by velvozoDMP_URL; 3 and 5 are the view and click receivers; 6 is the
	 * active-view ping; 7 is an error URL with zone, anid and sdk appended; 8 is the dot request
	 * on a subdomain from setCHTHashid36.
	 */
	private void setFeebackTrack(final int Track_Type,String imp_URL){
		// The URL for the given type is built into next and sent through onTrackurl. A type
		// outside 1 to 8 leaves next empty, and onTrackurl then sends nothing.
		String next="";
		DeviceInfo deviceInfo = new DeviceInfo();
		String mRelease = android.os.Build.VERSION.RELEASE;
		String mBrand = android.os.Build.BRAND;
		if(Track_Type == 1){
			next = imp_URL + "&d=2";
		}else if(Track_Type==2){
			velvozoDMP_URL(1);
		}else if(Track_Type==3){
			// Colons in p become commas, and the location is sent as the fixed pair "0,0".
			next=MessageFormat.format(WebServiceDO.SERVER_FEEBACK_ELAND_1_URL
					, rdo.item.p.replace(":", ","),Andid,"0,0",mBrand,mRelease,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);			
		}else if(Track_Type==4){
			velvozoDMP_URL(2);
		}else if(Track_Type==5){
			next=MessageFormat.format(WebServiceDO.SERVER_FEEBACK_ELAND_2_URL, 
					rdo.item.p.replace(":", ","),Andid,"0,0",mBrand,mRelease,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		}else if(Track_Type==6){
			next=MessageFormat.format("https://ad.holmesmind.com/adserver/av?p={0}&type=1", rdo.item.p);
		}else if(Track_Type==7){
			// The connection fields appID and osVer are appended after "&" as they stand.
			next = imp_URL + "&z=" + Zone + "&anid=" + Andid + "&" + deviceInfo.getConnectionPara(getContext()).appID + "&sdk=" + WebServiceDO.VERSION + "&" + 
					deviceInfo.getConnectionPara(getContext()).osVer;
		}else if(Track_Type==8){
			next=MessageFormat.format(WebServiceDO.SERVER_FEEBACK_CHNGHWA_URL, AdManage.setCHTHashid36(Andid),Andid,"953616");
		}
		// Types 2 and 4 are already sent inside velvozoDMP_URL, and next stays empty for them.
		if(Track_Type==2||Track_Type==4){
		}else{
			onTrackurl(next);
		}
		// With debug output on, only the type is logged. Otherwise, the type and URL are logged
		// only when egModeDebugInfo equals a fixed key.
		if(outputDebugInfo){
			Log.d(TAG, String.format("FeebackTrack_Type(%d)", Track_Type));
		}else{
			if("1688clickforce1688".equals(egModeDebugInfo)){
				Log.w("Velvozo_ENGMode", String.format("FeebackTrack_Type(%d)%s", Track_Type,next));
		}
	}
	
	}
		private void velvozoDMP_URL(int trackType){
		DeviceInfo deviceInfo = new DeviceInfo();
		// Colons in p become commas here, as in the other trackers.
		String p_String = "&p=" + rdo.item.p.replace(":", ",");
		String adid_String = "&adid=" + Andid;
		String latString = deviceInfo.getConnectionPara(getContext()).lat;
		String lngString = deviceInfo.getConnectionPara(getContext()).lng;
		// The location is sent only when lat and lng are both present and at least 5 characters
		// long. The first four characters of each are dropped, so a 9-character value keeps its
		// last 5; otherwise "&gl=0,0" is sent.
		String gl_String = latString!=null && lngString!=null && deviceInfo.getConnectionPara(getContext()).lat.length()>=5 && deviceInfo.getConnectionPara(getContext()).lng.length()>=5 ?
							"&gl=" + deviceInfo.getConnectionPara(getContext()).lat.substring(4)
							+ ","
							+ deviceInfo.getConnectionPara(getContext()).lng.substring(4) : "&gl=0,0";		
		// Eleven %s slots for the eleven parts, kept in this order.
		String	dmpParameter = String.format("%s%s%s%s%s%s%s%s%s%s%s",
						"&DMP_TYPE=APP",
						p_String,
						adid_String,
						gl_String,
						"&os=Android",
						"&" + deviceInfo.getConnectionPara(getContext()).appID,
						"&sdk=" + WebServiceDO.VERSION,
						"&brand=" + android.os.Build.BRAND,
						"&release=" + android.os.Build.VERSION.RELEASE,
						"&nt=" + deviceInfo.getNetWork(getContext()),
						"&" + deviceInfo.getConnectionPara(getContext()).strTcn);
		// trackType 1 sends the impression form; any other value sends the click form.
		if(trackType == 1){
			onTrackurl("https://cft.holmesmind.com/dmp/sdk?track_type=imp" + dmpParameter);
    	}else{
    		onTrackurl("https://cft.holmesmind.com/dmp/sdk?track_type=click"+ dmpParameter);
    	}
	}
	
	private String nielsenParameter(){
		String c8_String = "";
		// Builds the extra query appended to accepted measurement impression URLs, starting with
		// the device group chosen from whether the device is a tablet or a phone.
		if(AdManage.isTabletDevice(getContext())){
			c8_String = "&c8=devgrp,TAB";
		}else{
			c8_String = "&c8=devgrp,PHN";
		}
		String c9_String ="";
		String uoo_String ="";
		String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		// A null Andid falls back to the Android ID with uoo=1; any non-null Andid, including the
		// initial "0", is sent with uoo=0.
		if(Andid == null){
			c9_String = "&c9=devid," + android_id;
			uoo_String = "&uoo=1";
		}else{
			c9_String = "&c9=devid," + Andid;
			uoo_String = "&uoo=0";
		}
		
		// Eight %s slots; the last is the current Unix time in seconds.
		String videoScreenParameter = String.format("%s%s%s%s%s%s%s%s",
						"&c7=osgrp,ANDROID", //osgrp
						c8_String, 		 //Device type
						c9_String,			 //devid
						"&c10=plt,MBL",		 //Platform
						"&c12=apv," + WebServiceDO.VERSION,	 //applicatioin version
						"&c14=osver," + android.os.Build.VERSION.RELEASE,
						uoo_String,
						"&r=" + System.currentTimeMillis() / 1000);
		return videoScreenParameter;
	}
	
	private void onTrackurl(String Impurl){
		// Each URL is sent in its own request object tagged with the ad id and zone.
		AdManage.feebackURL onFeebackURL = new AdManage.feebackURL();
		onFeebackURL.setAdid(Andid);
		onFeebackURL.setZoneId(String.valueOf(Zone));
		// An empty URL is skipped.
		if(Impurl.length()!=0&&Impurl.length()>=1){
			onFeebackURL.execute(Impurl);
		}
	}
	

	private void setThirdPartyTrackUrl(){
		// The click URLs of an earlier ad are dropped, so a click tracks this ad alone.
		clickTrackUrlArray.clear();
		// A second request carrying p fetches the third-party tracker list; its callback fires
		// impression trackers at once and stores the click trackers.
		AdManage.AdRequest request = new AdManage.AdRequest(getContext());
		request.setZoneId(String.valueOf(Zone));
		request.setValue_p(rdo.item.p);
		request.setOnAdManageLoaded(new AdManageListener() {			
			@Override
			public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyResult) {
				if(thirdPartyResult!=null){
					getThirdPartyImp(thirdPartyResult);
					getThirdPartyClick(thirdPartyResult);
				}
			}
			@Override
			public void getOnRequestErrorURL(String errorURL) {
			}
			@Override
			public void getJsonObj(WebServiceDO.ResultDO result, String adid) {
				
			}
		});
		// The list is fetched only when thirdPartyTrack is "1" and its URL is not empty; otherwise
		// clickTrackUrlArray stays empty.
		if(rdo.item.thirdPartyTrack.equals("1")){
			String url = rdo.item.thirdPartyTrackUrl;
			if(url.length()!=0 && url.length()>=1){
				request.webserviceConnect(url, 2);
			}
		}
	}
	
	private void getThirdPartyImp(WebServiceDO.thirdPartyItem thirdPartyResult){
		String findURL="";
    	if(thirdPartyResult!=null){
			// Non-empty impression URLs are sent in list order.
			for(int i=0; i<thirdPartyResult.getImp().size(); i++){
				if(thirdPartyResult.getImp().get(i).length()!=0 &&
						thirdPartyResult.getImp().get(i).length()>=1){
					findURL = thirdPartyResult.getImp().get(i);
					// A URL on the measurement host is kept only when the text before that host
					// exactly matches one of the two accepted prefixes, and then gets the extra
					// query. Any other prefix empties the URL so it is not sent; URLs on other
					// hosts are sent unchanged.
					int findIndex = findURL.indexOf(".imrworldwide.com");
					if(findIndex!=-1){
						if(findURL.substring(0, findIndex).equals("https://secure-cert")){
							findURL+=nielsenParameter();
						}else if(findURL.substring(0, findIndex).equals("https://secure-gl")){
							findURL+=nielsenParameter();
						}else{
							findURL="";
						}
					}
					if(findURL.length()!=0&&findURL.length()>=1){
						onTrackurl(findURL);
					}
				}
			}
    	}
	}
	
	private void getThirdPartyClick(WebServiceDO.thirdPartyItem thirdPartyResult){
		String findURL="";
    	if(thirdPartyResult!=null){
			// Non-empty click URLs are appended in order, and duplicates are kept.
			for(int i=0; i<thirdPartyResult.getClick().size(); i++){
				if(thirdPartyResult.getClick().get(i).length()!=0 &&
						thirdPartyResult.getClick().get(i).length()>=1){
					findURL = thirdPartyResult.getClick().get(i);
					// clickTrackUrlArray holds the click URLs of the ad shown last; a click sends them.
					clickTrackUrlArray.add(findURL);
				}
			}
    	}
	}
	
	private void setThirdPatryClickTrackUrl(){
		if(clickTrackUrlArray!=null){
			// The list is not cleared here, so every click on the same ad sends all stored URLs
			// again.
			for(int i = 0;i<clickTrackUrlArray.size();i++){
				if(clickTrackUrlArray.get(i).length()!=0 &&
						clickTrackUrlArray.get(i).length()>=1){
					onTrackurl(clickTrackUrlArray.get(i));
				}
			}
		}
	}
		
	/**
	 * Removes the ad views and dismisses the popup window.
	 */
	public void releaseAd(){
		// popupWindow is created only by show, so this must run after show.
		removeAllViews();
		popupWindow.dismiss();
		Log.d(TAG, outputDebugInfo ? "AdMagle_RELEASEAD" : "");
	}
	

	
	/**
	 * doInBackground runs off the main thread; onPostExecute runs on the UI thread and reports the
	 * outcome to the listener.
	 */
	private class imgDownloadTask extends AsyncTask<String, Integer, List<Bitmap>>{
		
		/**
		 * statusCode stays -1 until a response code is read; the GIF path's success depends on it
		 * being HTTP 200.
		 */
		int statusCode = -1;
		String errorURL;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<Bitmap> doInBackground(String... params) {
			HttpURLConnection conn = null;
			List<Bitmap> bitArr=new ArrayList<Bitmap>();
			// setAd passes a single URL; a null or empty URL returns the empty list at once.
			for (int i = 0, n = params.length; i < n; ++i) {
				try {
					if(params[i] == null || params[i].length() < 1){
						errorURL = MessageFormat.format("https://t.holmesmind.com/e?p={0}&errorType={1}",  rdo.item.p.replace(":", ","), "2");
						return bitArr;
					}
					conn = (HttpURLConnection) new URL(params[i]).openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream inStream = conn.getInputStream();
					Bitmap img = BitmapFactory.decodeStream(inStream);
					// A body that is no image decodes to null and is left out, so it counts as a
					// failed download.
					if(img!=null)
						bitArr.add(img);
					// The status is read after the body, so an exception while reading leaves it
					// at -1.
					statusCode = conn.getResponseCode();
		} catch (java.io.IOException e) {					
					errorURL = MessageFormat.format("https://t.holmesmind.com/e?p={0}&errorType={1}",  rdo.item.p.replace(":", ","), "2");
					
					AdManage setURLManage = new AdManage();
					
					String zoneID = String.valueOf(Zone);
					if(zoneID.length()<1){
						zoneID = "0";
					}
					
					if(Andid.length()<1){
						Andid = "0";
					}
					
					String mDeviceName = DeviceInfo.getDeviceName();
					if(mDeviceName==null || mDeviceName.length()<1){
						mDeviceName = "No Data";
					}
					String mRelease = android.os.Build.VERSION.RELEASE;
					if(mRelease==null || mRelease.length()<0){
						mRelease = "No Data";
					}
					
					StringBuilder errorDetail = new StringBuilder();
					errorDetail.append(String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,WebServiceDO.VERSION,mDeviceName,mRelease));
					java.io.CharArrayWriter  charArr = new java.io.CharArrayWriter();
					java.io.PrintWriter pw = new java.io.PrintWriter(charArr);
					e.printStackTrace(pw);
					pw.close();
					String strException = String.format("%s\n%s", errorDetail.toString(), charArr.toString()); 
				    setURLManage.sendException(zoneID,Andid, strException,"IOException"); 

					return bitArr;
				} catch (Exception e) {
					errorURL = MessageFormat.format("https://t.holmesmind.com/e?p={0}&errorType={1}",  rdo.item.p.replace(":", ","), "2");
					
					AdManage setURLManage = new AdManage();
					
					String zoneID = String.valueOf(Zone);
					if(zoneID.length()<1){
						zoneID = "0";
					}

					if(Andid.length()<1){
						Andid = "0";
					}
					
					String mDeviceName = DeviceInfo.getDeviceName();
					if(mDeviceName==null || mDeviceName.length()<1){
						mDeviceName = "No Data";
					}
					String mRelease = android.os.Build.VERSION.RELEASE;
					if(mRelease==null || mRelease.length()<0){
						mRelease = "No Data";
					}
					
					StringBuilder errorDetail = new StringBuilder();
					errorDetail.append(String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,WebServiceDO.VERSION,mDeviceName,mRelease));
					java.io.CharArrayWriter  charArr = new java.io.CharArrayWriter();
					java.io.PrintWriter pw = new java.io.PrintWriter(charArr);
					e.printStackTrace(pw);
					pw.close();
					String strException = String.format("%s\n%s", errorDetail.toString(), charArr.toString()); 
				    setURLManage.sendException(zoneID,Andid, strException,"Exception");   
					return bitArr;
				} finally {
					// The connection is closed on every exit path, including the early returns.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
			return bitArr;
		}
		
		@Override
		protected void onPostExecute(List<Bitmap> result) {
			// A non-GIF banner succeeds only with at least one decoded bitmap, which is stored for
			// show. A GIF banner succeeds on HTTP 200 alone, because show downloads its bytes
			// again.
			if(!rdo.item.bannerImage.toLowerCase().contains(".gif")){
				if(result==null || result.size()<1){
					Log.e(TAG, "result = " + result + "\nresult.size = "
			        		+ result.size()+"\n");
					if(madMaglevListener!=null){
			    		madMaglevListener.onFailToAdMaglev();
					}
				}else{
					imgBitmapList = result;
					if(madMaglevListener!=null){
			    		madMaglevListener.onSuccessToAdMaglev();
					}
				}				
			}else{
				if(statusCode==HttpURLConnection.HTTP_OK){		
					if(madMaglevListener!=null){
						madMaglevListener.onSuccessToAdMaglev();
					}
				}else{
					if(madMaglevListener!=null){
						madMaglevListener.onFailToAdMaglev();
					}
				}						
			}
		}				
	}
	
	/**
	 * Sets the engineering-mode debug key; when it matches, track URLs are logged.
	 * @param Debug_Message  the debug key.
	 * */
	public void setEgModeDebugInfo(String Debug_Message){
		// Only an exact match of the fixed key in setFeebackTrack turns on URL logging.
		egModeDebugInfo = Debug_Message;
	}
}
