/*
 * Fetches ad descriptions from an ad server over HTTP, turns the returned JSON into WebServiceDO
 * objects, and reports failures and tracking hits to remote endpoints. AdRequest is the main path:
 * its background step looks up the device's advertising ID, and its UI-thread completion builds a
 * query URL from that ID and DeviceInfo values. webserviceConnect then downloads the body on a
 * nested task and hands the parsed result to the AdManageListener. Two parsers appear in both the
 * outer class and AdRequest: one reads a single ad item keyed by bannerType, the other reads
 * impression and click URL arrays. Failures travel as error URLs given to the listener and as
 * stack-trace uploads through sendException, which AdRequest and feebackURL reach by creating a
 * fresh AdManage.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests ads, parses the ad server's json and reports tracking and errors.
 */
public class AdManage {

	/**
	 * These three values start as "0" and are read only by parserThirdParty, which puts them in
	 * its report header and passes zoneId and adID on to sendException.
	 */
	private String zoneId = "0";
	private String adID = "0";
	private String p_Value = "0";

	// Set zone_id
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	// Set adid
	public void setAdid(String adID) {
		this.adID = adID;
	}

	public void setP_Value(String p_Value) {
		// A null argument is ignored, so the field keeps "0" or the last non-null value set.
		if (p_Value == null) {
			return;
		}

		this.p_Value = p_Value;
	}

	// Parser json
	public static WebServiceDO.ResultDO parserAd(String result) {
		// root is created before parsing, but text that is not a JSON object makes the method
		// return null rather than this empty result, after printing the JSONException.
		WebServiceDO.ResultDO root = new WebServiceDO().new ResultDO();
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jsonObject == null) {
			root = null;
		} else {
			// optString gives an empty string for an absent key, so missing fields arrive as ""
			// rather than null.
			root.result = jsonObject.optString("result");
			root.error_msg = jsonObject.optString("error_msg");
			root.p = jsonObject.optString("p");

			// When "item" is absent or is not an object, root.item is never assigned and only the
			// three top-level fields are filled.
			JSONObject subObject = jsonObject.optJSONObject("item");

			if (subObject != null) {
				root.item = new WebServiceDO().new ItemDO();

				root.item.bannerUrlType = subObject.optString("bannerUrlType");
				root.item.bannerUrl = subObject.optString("bannerUrl");
				root.item.mediaType = subObject.optString("mediaType");
				root.item.impTarck = subObject.optString("impTarck");
				root.item.icon = subObject.optString("icon");
				root.item.iconDisplay = subObject.optString("iconDisplay");
				root.item.iconUrl = subObject.optString("iconUrl");
				// optInt yields 0 when bannerType is missing or not numeric. That value matches no
				// branch below, so it lands in the final else and stores bannerContent as
				// bannerImage.
				root.item.bannerType = subObject.optInt("bannerType");

				// This check runs before the type switch and on its own, so types 6 and 9 fill
				// interstitial_ad from the nested "zone" object and also their own bannerContent
				// fields.
				if (root.item.bannerType == 4 || root.item.bannerType == 5 || root.item.bannerType == 6 || root.item.bannerType == 9) {
					JSONObject bannerSubObject = subObject.optJSONObject("zone");
					root.item.interstitial_ad = bannerSubObject.optString("interstitial_ad");
				}

				// For type 6, the bannerUrl read from the item earlier is replaced with topUrl
				// from bannerContent at the end of this branch, so the top link wins.
				if (root.item.bannerType == 6) {	// Classified banner
					JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
					root.item.bannerImage = bannerSubObject.optString("background");
					root.item.videoUrl = bannerSubObject.optString("video");
					root.item.leftImage = bannerSubObject.optString("lBtnImg");
					root.item.rightImage = bannerSubObject.optString("rBtnImg");
					root.item.leftUrl = bannerSubObject.optString("lBtnUrl");
					root.item.rightUrl = bannerSubObject.optString("rBtnUrl");
					root.item.topUrl = bannerSubObject.optString("topUrl");
					root.item.vTrack = bannerSubObject.optString("vTrack");
					root.item.bannerUrl = root.item.topUrl;
				} else if (root.item.bannerType == 8) {	// FB Audience Network banner
					// Type 8 keeps bannerContent as a raw string, while the other special types
					// read it as a nested object.
					root.item.bannerFBContent = subObject.optString("bannerContent");
				} else if (root.item.bannerType == 9) {	// Native banner
					JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
					root.item.tilte = bannerSubObject.optString("title");
					root.item.body = bannerSubObject.optString("content");
					root.item.advertiser = bannerSubObject.optString("advertiser");
					root.item.buttonText = bannerSubObject.optString("button_text");
					root.item.imagURL = bannerSubObject.optString("image");
				} else if (root.item.bannerType == 11 || root.item.bannerType == 12) {	// Video banner
					JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
					root.item.v_videoUrl = bannerSubObject.optString("video");
					root.item.v_imageUrl = bannerSubObject.optString("image");
				} else if (root.item.bannerType == 15) {
					JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
					root.item.fv_videoUrl = bannerSubObject.optString("video");
					root.item.fv_imageUrl = bannerSubObject.optString("image");
					root.item.fv_topBtnUrl = bannerSubObject.optString("topUrl");
					root.item.fv_bottomBtnUrl = bannerSubObject.optString("bottomUrl");
					root.item.fv_vTrack = bannerSubObject.optString("vTrack");
				} else {
					// Any other type, for example 1 or the 0 produced for a missing bannerType,
					// treats bannerContent as a plain string holding the banner image.
					root.item.bannerImage = subObject.optString("bannerContent");
				}

				root.item.hasTrack = subObject.optString("hasTrack");
				root.item.trackUrl = subObject.optString("trackUrl");
				root.item.thirdPartyTrack = subObject.optString("thirdPartyTrack");
				root.item.thirdPartyTrackUrl = subObject.optString("thirdPartyTrackUrl");
				root.item.bluekaiValue = subObject.optString("bluekaiValue");
				root.item.clickMarco = subObject.optString("clickMarco");
				// hasAction is always "0" whatever the JSON holds. The item's "P" key is upper
				// case and is separate from the top-level "p" read above.
				root.item.hasAction = "0";
				root.item.p = subObject.optString("P");
			}
		}

		return root;
	}

	// Parse third party's json
	public WebServiceDO.thirdPartyItem parserThirdParty(String result) {
		// The item is always returned. On a parse failure it holds whatever was set before the
		// error: if "imp" parses but "click" does not, only the impression list is set.
		WebServiceDO.thirdPartyItem item = new WebServiceDO().new thirdPartyItem();
		ArrayList<String> list = null;
		JSONObject jsonObject;
		// These values are copied at call time and are used only to build the header of a failure
		// report.
		String adid = adID;
		String p = this.p_Value;
		String brand = DeviceInfo.getDeviceName();

		// A null or empty device name is shown as "No Data" in the report.
		if (brand == null || brand.length() < 1) {
			brand = "No Data";
		}

		String osVer = Build.VERSION.RELEASE;

		if (osVer == null || osVer.length() < 0) {
			osVer = "No Data";
		}

		// With default fields the header begins "ADID=0\nP=0\nSDK=" and then the SDK version,
		// device and OS lines, ending with a dashed separator line, so the stack trace follows
		// below it.
		String exceptionInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
			adid, p, WebServiceDO.VERSION, brand, osVer);

		try {
			// Impression URLs
			jsonObject = new JSONObject(result);
			// getJSONArray throws when the key is missing or not an array. That jumps straight to
			// the JSONException handler and skips the rest of the parsing.
			JSONArray imgArray = jsonObject.getJSONArray("imp");
			list = new ArrayList<>();

			for (int i = 0; i < imgArray.length(); i++) {
				String impValue = imgArray.getString(i);
				list.add(impValue);
			}

			item.setImp(list);

			// Click URLs
			imgArray = jsonObject.getJSONArray("click");
			list = new ArrayList<>();

			for (int i = 0; i < imgArray.length(); i++) {
				String clickValue = imgArray.getString(i);
				list.add(clickValue);
			}

			item.setClick(list);
		} catch (JSONException e) {
			// The stack trace is captured into a char buffer and appended under the header. The
			// upload runs on its own AsyncTask, so this method returns without waiting for it.
			CharArrayWriter catchContent = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(catchContent);
			e.printStackTrace(pw);
			pw.close();
			String sCacheException = String.format("%s\n%s", exceptionInfo, catchContent.toString());

			sendException(this.zoneId, this.adID, sCacheException, "JSONException");
		}
		catch (Exception e) {
			CharArrayWriter catchContent = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(catchContent);
			e.printStackTrace(pw);
			pw.close();
			String sCacheException = String.format("%s\n%s", exceptionInfo, catchContent.toString());
			sendException(this.zoneId, this.adID, sCacheException, "JSONException-01");
		}

		return item;
	}

	/**
	 * Returns true only when the screen size bits are LARGE or XLARGE (values 3 and 4, hence the
	 * >= test) and the density equals one of the constants listed below. A large screen at a
	 * density not listed, such as DENSITY_LOW or DENSITY_420, returns false.
	 */
	public static boolean isTabletDevice(Context context) {
		boolean device_large = ((context.getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		if (device_large) {
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_280) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_400) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_560) {
				return true;
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// Used to send exception
	public void sendException(final String zoneID, final String adid,
								final String content, final String reason) {
		// Fire-and-forget upload. The values come from the captured final parameters, which is why
		// execute() is called with no arguments, and any failure is swallowed by returning null.
		new AsyncTask<String, Void, Integer>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Integer doInBackground(String... params) {
				HttpURLConnection conn = null;

				try {
					String domain = "https://sdk-exception.example/sdk_exception";

					// Build the file path: month/day/zone/reason/adid/time-uuid
					SimpleDateFormat ysdf = new SimpleDateFormat("yyyy-MM-dd");
					Date nowDay = new Date();
					String strDay = ysdf.format(nowDay);
					SimpleDateFormat smdf = new SimpleDateFormat("yyyy-MM");
					String strMonth = smdf.format(nowDay);
					long now = System.currentTimeMillis();
					UUID uid = UUID.randomUUID();
					// Whole seconds since the epoch, joined with a random UUID so that two reports
					// sent in the same second still get different file names.
					long unixTime = now / 1000L;
					String fileName = String.format("%s-%s", String.valueOf(unixTime), uid);

					// %2F is a percent-encoded slash, so the whole path travels as one filename
					// query value: month %2F day %2F zone %2F reason %2F adid %2F seconds-uuid.
					// The zone, reason and adid values are inserted without encoding.
					strDay = String.format("%s%s%s%s%s%s%s%s%s%s%s", strMonth, "%2F", strDay, "%2F",
						zoneID, "%2F", reason, "%2F", adid, "%2F", fileName);

					domain = String.format("%s?bucket=cf-sdk-exception&filename=%s", domain, strDay);
					URL url = new URL(domain);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					DataOutputStream printout = new DataOutputStream(os);

					printout.writeBytes(content);

					// getResponseCode sends the request with the written body and waits for the
					// status. The status is returned from the task, and the finally block then
					// disconnects.
					return conn.getResponseCode();
				} catch (Exception e1) {
					return null;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			protected void onPostExecute(int ret) {
			}

		}.execute();
	}

	// Get ad connect URL
	public static class AdRequest extends AsyncTask<Void, Void, String> {
		/**
		 * The context is static, so each new AdRequest replaces the one every other instance uses.
		 * It is the application context, so no activity is kept past its end.
		 */
		public static Context context;
		/**
		 * zoneId is appended straight after the "z=" parameter of the request URL, so it has to be
		 * set before execute(). It also labels the error uploads.
		 */
		String zoneId;
		String value_p;
		AdManageListener mAdManageListener;
		/**
		 * Filled in onPostExecute from the advertising ID lookup and later used to label error
		 * uploads and third-party reports.
		 */
		String adID;
		final String requestURLFail = "requestURLFail";
		final String jsonValueFali = "jsonValueFali";
		/**
		 * Static, so it holds the last raw body or failure marker from any AdRequest and is
		 * overwritten by each completed download.
		 */
		public static String jsonValue;

		public AdRequest(Context mContext) {
			context = mContext.getApplicationContext();
		}

		public void setZoneId(String zoneId) {
			this.zoneId = zoneId;
		}

		public void setValue_p(String value_p) {
			this.value_p = value_p;
		}

		public void setOnAdManageLoaded(AdManageListener listener) {
			this.mAdManageListener = listener;
		}

		/**
		 * Runs off the main thread, because the Play services advertising ID lookup blocks. Any of
		 * the three caught failures leaves adInfo null. The getId call then throws a
		 * NullPointerException that is caught, so the result stays "0". A null ID is also turned
		 * into "0".
		 */
		@Override
		protected String doInBackground(Void... params) {
			String id = "0";
			AdvertisingIdClient.Info adInfo = null;

			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (GooglePlayServicesNotAvailableException e) {
				// Google Play services is not available entirely.

				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				id = adInfo.getId();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (id == null) {
				id = "0";
			}

			return id;
		}

		@Override
		protected void onPostExecute(String result) {
			// adID is cleared and then replaced by any non-empty lookup result, so a failed lookup
			// ends up as "0".
			adID = "";

			if (result != null && !"".equals(result)) {
				adID = result;
			}

			// Type 1 tells the nested task to parse the body with parserAd and deliver it through
			// getJsonObj.
			String connUrl = getConnParameter(context, result);
			if (!"".equals(connUrl) && connUrl.length() > 0) {
				webserviceConnect(connUrl, 1);
			}

		}

		/**
		 * Each DeviceInfo field comes from a separate getConnectionPara call. Only the adid piece
		 * gets its key here; the other pieces are inserted as returned and joined with "&". With a
		 * null adid the piece is "adid=0".
		 */
		private String getConnParameter(Context context, String adid) {
			String adidString = "0";

			if (adid == null) {
				adidString = String.format("adid=%s", "0");
			} else {
				adidString = String.format("adid=%s", adid);
			}

			DeviceInfo deviceInfo = new DeviceInfo();

			String latitude = deviceInfo.getConnectionPara(context).lat; // 緯度
			String longitude = deviceInfo.getConnectionPara(context).lng; // 經度
			String netType = deviceInfo.getConnectionPara(context).net; // 網路狀態
			String appID = deviceInfo.getConnectionPara(context).appID; // package ID
			String osID = deviceInfo.getConnectionPara(context).osID; // OS版本
			String deviceID = deviceInfo.getConnectionPara(context).deviceID; // hashid
			String ipsID = deviceInfo.getConnectionPara(context).ipsID; // iasid
			String versionNum = deviceInfo.getConnectionPara(context).versionNum; // 版本
			String deviceBrand = deviceInfo.getConnectionPara(context).deviceBrand; // 廠牌
			String screenWidth = deviceInfo.getConnectionPara(context).screenWidth; // 裝置寬
			String screenHigh = deviceInfo.getConnectionPara(context).screenHigh; // 裝置高
			String dpi = deviceInfo.getConnectionPara(context).dpi; // 裝置dpi
			String osVer = deviceInfo.getConnectionPara(context).osVer; // build version

			// The system property "velvozo.ad.server" replaces the ad server's own address.
			String webServiceURL = System.getProperty("velvozo.ad.server", "https://ad.adserver.example/adserver") + "/app.json?z=";
			// Sixteen placeholders: the base URL, then the zone right after "z=", then fourteen
			// values each preceded by "&". Zone "12" gives "...app.json?z=12&adid=..." followed by
			// the device values.
			webServiceURL = String.format("%s%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", webServiceURL,
				zoneId, adidString, latitude, longitude, netType, appID, osID, deviceID,
				ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dpi, osVer);

			return webServiceURL;
		}

		/**
		 * type 1 parses the body as an ad and type 2 as third-party tracking lists. Any other type
		 * gets no success callback. The download runs on a nested AsyncTask, and its completion,
		 * parsing included, runs on the UI thread.
		 */
		public void webserviceConnect(final String sRequestURL, final int type) {
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					StringBuilder tempJsonString = new StringBuilder();
					InputStream is = null;
					BufferedReader br = null;
					HttpURLConnection conn = null;
					String line = null;
					// httpResult stays -1 until a status is read. lineNum records how far the
					// request got: 0 before the URL exists, 3 after the timeouts are set, 5 after
					// the status is read. Both are copied into every exception error URL, so a
					// timeout inside connect() reports statusCode=-1&lineNum=3.
					int httpResult = -1;
					int lineNum = 0;
					String strCatch = "";

					try {
						// An empty URL returns "", which onPostExecute treats as a failed request.
						if (params[0] == null || params[0].length() < 1) {
							return "";
						}
						URL url = new URL(params[0]);  //取得URL物件
						lineNum = 1;
						conn = (HttpURLConnection) url.openConnection();
						lineNum = 2;
						conn.setDoInput(true);
						// Three-second limits on both connecting and reading. Hitting either one
						// surfaces as the SocketTimeoutException handled below.
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						lineNum = 3;
						conn.connect();
						//get HTTP status code.
						lineNum = 4;
						httpResult = conn.getResponseCode();
						lineNum = 5;

						// Only status 200 reads a body, and the lines are joined without
						// separators. Any other code leaves the body empty, so onPostExecute later
						// reports an empty error URL as well.
						if (httpResult == HttpURLConnection.HTTP_OK) {
							is = conn.getInputStream();
							//得到是字串型態
							InputStreamReader inputStreamReader = new InputStreamReader(is);
							br = new BufferedReader(inputStreamReader);

							while ((line = br.readLine()) != null) {
								tempJsonString.append(line);
							}
						} else if (httpResult >= 400 && httpResult < 500) {	//4xx, 客戶端的錯誤
							String p = "0";

							// errorType is "4" for client errors, "5" for server errors and "6"
							// for every exception branch, and p is always "0". A 404 produces an
							// error URL ending in errorType=4&statusCode=404.
							String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "4");
							errorUrl = errorUrl + "&statusCode=" + httpResult;

							if (mAdManageListener != null) {
								mAdManageListener.getOnRequestErrorURL(errorUrl);
							}
						} else if (httpResult >= 500) {	//5xx, 伺服器端的錯誤
							String p = "0";

							String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "5");
							errorUrl = errorUrl + "&statusCode=" + httpResult;

							if (mAdManageListener != null) {
								mAdManageListener.getOnRequestErrorURL(errorUrl);
							}
						}
					} catch (SSLHandshakeException e) {
						// The catch value is "error" when no body was read yet and "error1" when a
						// partial body existed, which is then discarded. onPostExecute treats both
						// words as failure markers.
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=SSLHandshake";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						// Empty zone or ad IDs are written back to the AdRequest fields as "0"
						// before labelling the upload. This mutates shared fields from the
						// background thread.
						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						// Not every branch uploads its stack trace: the timeout, protocol and
						// generic runtime branches only notify the listener.
						setSendException(zoneId, adID, strCatch, "SSLHandshake");

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();

						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=IllegalState";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						setSendException(zoneId, adID, strCatch, "IllegalState");

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (SocketTimeoutException e) {	// Socket read timeout
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=SocketTimeout";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (SecurityException e) {	// 沒有網路權限造成.
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=Security";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						setSendException(zoneId, adID, strCatch, "Security");

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (ProtocolException e) {
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=Protocol";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (HttpRetryException e) {	// resend失敗
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=HttpRetry";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						setSendException(zoneId, adID, strCatch, "HttpRetry");

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (IOException e) {
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=IO";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						setSendException(zoneId, adID, strCatch, "IO");

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}

						// Unlike the other branches, this one returns "end" directly. The finally
						// block still disconnects, and onPostExecute treats "end" as a failure
						// marker.
						return "end";
					} catch (RuntimeException e) {
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl = errorUrl + "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=Runtime";
						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} catch (Exception e) {
						if (tempJsonString.length() == 0) {
							tempJsonString.append("error");
						} else {
							tempJsonString.setLength(0);
							tempJsonString.append("error1");
						}

						String p = "0";

						String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", p, "6");
						errorUrl += "&statusCode=" + httpResult + "&catch=" + tempJsonString.toString() + "&lineNum=" + lineNum + "&exception=Exception";

						CharArrayWriter catchContent = new CharArrayWriter();
						PrintWriter pw = new PrintWriter(catchContent);
						e.printStackTrace(pw);
						pw.close();
						strCatch = catchContent.toString();

						if (zoneId.length() < 1) {
							zoneId = "0";
						}

						if (adID.length() < 1) {
							adID = "0";
						}

						setSendException(zoneId, adID, strCatch, "Exception");

						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}

					} finally {
						// Runs on every exit, including the early return for an empty URL and the
						// "end" return, so a connection that was opened is always released.
						if (conn != null) {
							conn.disconnect();
						}
					}

					return tempJsonString.toString();
				}

				@Override
				protected void onPostExecute(String result) {
					// The static jsonValue is updated before the checks below, so it can hold a
					// failure marker instead of JSON.
					jsonValue = result;

					// Any of these values means no usable body. The listener gets an empty error
					// URL, and the type-based parsing is skipped.
					if ("".equals(jsonValue) || jsonValue.length() <= 0 || "error".equals(jsonValue) || "error1".equals(jsonValue) || "end".equals(jsonValue)) {
						if (mAdManageListener != null) {
							mAdManageListener.getOnRequestErrorURL("");
						}
					} else {
						// parserAd can return null for text that is not JSON, and that null is
						// passed to getJsonObj as it is, together with the current adID.
						if (null != mAdManageListener && type == 1) {
							// 解析
							mAdManageListener.getJsonObj(parserAd(jsonValue), adID);
						} else if (null != mAdManageListener && type == 2) {
							// 解析
							mAdManageListener.getThirdPartyJsonObj(parserThirdParty(jsonValue));
						}
					}
				}

			}.execute(sRequestURL);
		}

		/**
		 * Reads the same keys as the outer parserAd and also copies the item's "sizeId" into
		 * bannerSize.
		 */
		private static WebServiceDO.ResultDO parserAd(String result) {
			JSONObject jsonObject = null;
			WebServiceDO.ResultDO root = new WebServiceDO().new ResultDO();

			try {
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonObject == null) {
				root = null;
			} else {
				root.result = jsonObject.optString("result");
				root.error_msg = jsonObject.optString("error_msg");
				root.p = jsonObject.optString("p");

				JSONObject subObject = jsonObject.optJSONObject("item");

				if (subObject != null) {
					root.item = new WebServiceDO().new ItemDO();

					root.item.bannerUrlType = subObject.optString("bannerUrlType");
					root.item.bannerUrl = subObject.optString("bannerUrl");
					root.item.mediaType = subObject.optString("mediaType");
					root.item.impTarck = subObject.optString("impTarck");
					root.item.icon = subObject.optString("icon");
					root.item.iconDisplay = subObject.optString("iconDisplay");
					root.item.iconUrl = subObject.optString("iconUrl");
					root.item.bannerType = subObject.optInt("bannerType");
					// The only field this parser adds over the outer version: the server's
					// "sizeId" is kept as a string.
					root.item.bannerSize = subObject.optString("sizeId");

					if (root.item.bannerType == 4 || root.item.bannerType == 5 || root.item.bannerType == 6 || root.item.bannerType == 9) {
						JSONObject bannerSubObject = subObject.optJSONObject("zone");
						root.item.interstitial_ad = bannerSubObject.optString("interstitial_ad");
					}

					if (root.item.bannerType == 6) {	// Classified banner
						JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
						root.item.bannerImage = bannerSubObject.optString("background");
						root.item.videoUrl = bannerSubObject.optString("video");
						root.item.leftImage = bannerSubObject.optString("lBtnImg");
						root.item.rightImage = bannerSubObject.optString("rBtnImg");
						root.item.leftUrl = bannerSubObject.optString("lBtnUrl");
						root.item.rightUrl = bannerSubObject.optString("rBtnUrl");
						root.item.topUrl = bannerSubObject.optString("topUrl");
						root.item.vTrack = bannerSubObject.optString("vTrack");
						root.item.bannerUrl = root.item.topUrl;
					} else if (root.item.bannerType == 8) {	// FB Audience Network banner
						root.item.bannerFBContent = subObject.optString("bannerContent");
					} else if (root.item.bannerType == 9) {	// Native banner
						JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
						root.item.tilte = bannerSubObject.optString("title");
						root.item.body = bannerSubObject.optString("content");
						root.item.advertiser = bannerSubObject.optString("advertiser");
						root.item.buttonText = bannerSubObject.optString("button_text");
						root.item.imagURL = bannerSubObject.optString("image");
					} else if (root.item.bannerType == 11 || root.item.bannerType == 12) {	// Video banner
						JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
						root.item.v_videoUrl = bannerSubObject.optString("video");
						root.item.v_imageUrl = bannerSubObject.optString("image");
					} else if (root.item.bannerType == 15) {
						JSONObject bannerSubObject = subObject.optJSONObject("bannerContent");
						root.item.fv_videoUrl = bannerSubObject.optString("video");
						root.item.fv_imageUrl = bannerSubObject.optString("image");
						root.item.fv_topBtnUrl = bannerSubObject.optString("topUrl");
						root.item.fv_bottomBtnUrl = bannerSubObject.optString("bottomUrl");
						root.item.fv_vTrack = bannerSubObject.optString("vTrack");
					} else {
						root.item.bannerImage = subObject.optString("bannerContent");
					}

					root.item.hasTrack = subObject.optString("hasTrack");
					root.item.trackUrl = subObject.optString("trackUrl");
					root.item.thirdPartyTrack = subObject.optString("thirdPartyTrack");
					root.item.thirdPartyTrackUrl = subObject.optString("thirdPartyTrackUrl");
					root.item.bluekaiValue = subObject.optString("bluekaiValue");
					root.item.clickMarco = subObject.optString("clickMarco");
					root.item.hasAction = "0";
					root.item.p = subObject.optString("P");
				}
			}

			return root;
		}

		/**
		 * Same flow as the outer parserThirdParty. The report header uses value_p here, and the
		 * report is labelled with this request's zoneId and adID.
		 */
		private WebServiceDO.thirdPartyItem parserThirdParty(String result) {
			WebServiceDO.thirdPartyItem item = new WebServiceDO().new thirdPartyItem();
			ArrayList<String> list = null;
			JSONObject jsonObject;
			String adid = adID;
			String p = this.value_p;
			String brand = DeviceInfo.getDeviceName();

			if (brand == null || brand.length() < 1) {
				brand = "No Data";
			}

			String osVer = Build.VERSION.RELEASE;

			if (osVer == null || osVer.length() < 0) {
				osVer = "No Data";
			}

			String exceptionInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
				adid, p, WebServiceDO.VERSION, brand, osVer);

			try {
				// Impression URLs
				jsonObject = new JSONObject(result);
				JSONArray imgArray = jsonObject.getJSONArray("imp");
				list = new ArrayList<>();

				for (int i = 0; i < imgArray.length(); i++) {
					String impValue = imgArray.getString(i);
					list.add(impValue);
				}

				item.setImp(list);

				// Click URLs
				imgArray = jsonObject.getJSONArray("click");
				list = new ArrayList<>();

				for (int i = 0; i < imgArray.length(); i++) {
					String clickValue = imgArray.getString(i);
					list.add(clickValue);
				}

				item.setClick(list);
			} catch (JSONException e) {
				CharArrayWriter catchContent = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(catchContent);
				e.printStackTrace(pw);
				pw.close();
				String sCacheException = String.format("%s\n%s", exceptionInfo, catchContent.toString());

				setSendException(zoneId, adID, sCacheException, "JSONException");
			}
			catch (Exception e) {
				CharArrayWriter catchContent = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(catchContent);
				e.printStackTrace(pw);
				pw.close();
				String sCacheException = String.format("%s\n%s", exceptionInfo, catchContent.toString());
				setSendException(zoneId, adID, sCacheException, "JSONException-01");
			}

			return item;
		}

		// Used to send exception
		private void setSendException(final String zoneID, final String adid,
										String content, final String reason) {
			// sendException takes every value it needs as an argument, so the new AdManage only
			// serves as a receiver and its own fields are never read.
			AdManage adManage = new AdManage();

			adManage.sendException(zoneID, adid, content, reason);
		}
	}

	// Requests a feedback or tracking URL and returns the HTTP status
	public static class feebackURL extends AsyncTask<String, Integer, Integer> {
		/**
		 * These default to "0" and label the failure uploads. Callers can replace them with
		 * setZoneId and setAdid before execute().
		 */
		private String zoneId = "0";
		private String adID = "0";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			HttpURLConnection conn = null;
			int httpResult = 0;

			try {
				// A null or empty URL returns 0 without opening a connection. The finally block
				// then finds conn null and does nothing.
				if (params[0] == null || params[0].length() < 1) {
					return 0;
				}

				URL url = new URL(params[0]);  //取得URL物件
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);

				// Error reports use a shorter timeout
				int socketTimeout = params[0].contains("t.adserver.example/e") ? 1500 : 10000;

				conn.setConnectTimeout(socketTimeout);

				// Only error-report URLs get a read timeout. Other URLs keep the HttpURLConnection
				// default of 0, which means reads wait without a limit.
				if (params[0].contains("t.adserver.example/e")) {
					conn.setReadTimeout(socketTimeout);
				}

				// Sends the platform's default http.agent string, so the server sees the same
				// User-Agent as the device's other default HTTP clients.
				conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
				conn.connect();
				//get HTTP status code.
				httpResult = conn.getResponseCode();

				// The status is returned from inside try. The finally block disconnects before the
				// value reaches onPostExecute.
				return httpResult;
			} catch (IOException e) {
				// After the upload is queued, control falls out of the catch to the final return
				// 0, so callers see 0 for any failure.
				if (zoneId.length() < 1) {
					zoneId = "0";
				}

				if (adID.length() < 1) {
					adID = "0";
				}

				CharArrayWriter catchContent = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(catchContent);
				e.printStackTrace(pw);
				pw.close();
				String sCacheException = catchContent.toString();

				setSendException(zoneId, adID, sCacheException, "IOException");
			} catch (Exception e) {
				if (zoneId.length() < 1) {
					zoneId = "0";
				}

				if (adID.length() < 1) {
					adID = "0";
				}

				CharArrayWriter catchContent = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(catchContent);
				e.printStackTrace(pw);
				pw.close();
				String sCacheException = catchContent.toString();

				setSendException(zoneId, adID, sCacheException, "Exception");
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == HttpURLConnection.HTTP_OK) {
			} else if (result >= 400 && result < 500) {
			} else {
			}
		}

		public void setZoneId(String zoneId) {
			this.zoneId = zoneId;
		}

		public void setAdid(String adID) {
			this.adID = adID;
		}

		public void setSendException(String zoneID, String adid, String content, String reason) {
			AdManage adManage = new AdManage();

			adManage.sendException(zoneID, adid, content, reason);
		}
	}

	// 轉成hashid用
	public static String setCHTHashid36(String url) {
		// Returns the first 36 lowercase hex digits of the SHA-256 digest of the UTF-8 bytes.
		String str = "";

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(url.getBytes("utf8"));
			byte[] shbret = md.digest();
			// Signum 1 makes the digest read as a non-negative number. %064x then pads to 64
			// digits, so a digest starting with byte 0x0a keeps its leading "0a" instead of
			// shrinking to "a".
			BigInteger shanumber = new BigInteger(1, shbret);
			str = String.format("%064x", shanumber);
		} catch (Exception e) {
			e.printStackTrace();

			str = "";
		}

		// 36 of the 64 hex digits are kept, which is the first 144 bits of the digest.
		return str.substring(0, 36);
	}

	// 送出追蹤網址
	public static void sendTrackURL(final String sendUrl) {
		// Each call starts a new single-thread executor, so the request runs in the background and
		// its result is only logged. The executor is shut down once the request is handed to it,
		// so its thread ends after the request.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// A null or empty URL makes the task end without a request. All failures are
					// only printed, and nothing is reported back to the caller.
					if (sendUrl != null && !sendUrl.isEmpty()) {
						URL url = new URL(sendUrl);  //取得URL物件
						conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						// Five-second connect timeout. No read timeout is set, so a stalled
						// response can hold this executor's only thread.
						conn.setConnectTimeout(5000);
						conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
						conn.connect();

						//get HTTP status code.
						int httpResult = conn.getResponseCode();

						// getResponseCode returns -1 when the reply is not valid HTTP. In that
						// case nothing is logged.
						if (httpResult != -1) {
							Log.d("VelvoZoAnalytics", "Send tracker done.");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		executor.shutdown();
	}
}
