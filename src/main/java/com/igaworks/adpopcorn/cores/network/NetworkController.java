/*
 * Runs HTTP requests and package-install checks on background threads and delivers each result on
 * the main thread to a listener keyed by action id. Each public request method first registers the
 * caller's listener under the action id, then starts an HttpGetThread, HttpPostThread or
 * PackageCheckThread. That thread builds a JoinResponse and calls notifyListener, which posts
 * delivery to the main looper. The listener map is shared by all requests, holds at most sixteen
 * entries, and drops a listener once it has been delivered to, unless its id is 16. POSTs for ids
 * 6, 17, 20, 21 and 22 build their body from the shared configuration, which run first initializes
 * with an advertising id when it is not yet initialized.
 */
package com.igaworks.adpopcorn.cores.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.AdPopcornParameter;
import com.igaworks.adpopcorn.cores.common.AdPopcornLogger;
import com.igaworks.adpopcorn.cores.model.JoinResponse;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkController {
	
	/**
	 * Callback that receives a request's JoinResponse on the main thread along with the action id
	 * it was made for; when no listener is registered for that id, every registered listener is
	 * called with it.
	 */
	public interface NetResponseListener
	{
		public void onNetResponseListener(int whatRequested, JoinResponse response);
	}

	private Context context;
	/**
	 * Static, so it is shared by all instances; notifyListener posts through it so listener
	 * callbacks run on the UI thread whichever worker finished the request.
	 */
	private static Handler mainHandler;
	private static String logTag = "APNetworkController";
	
	/**
	 * Raw map from Integer action id to NetResponseListener, created lazily by registerListener;
	 * insertion order matters because eviction removes the first key, and values are cast when
	 * read.
	 */
	private LinkedHashMap listeners;
	
	static {
		// Binding to the main looper at class load lets any worker thread post to the UI thread
		// without having a looper of its own.
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	public NetworkController(Context context)
	{
		this.context = context;
	}

	/**
	 * Follows redirects by hand, for at most 5 hops and only to http or https targets. Codes 300
	 * to 307 count as redirects, except 304 and 306. Returns null when a redirect has no Location
	 * header, leaves http/https, or exceeds the hop limit. A timeout is thrown on to the caller;
	 * any other exception is printed and the last stream obtained is returned, which may be null.
	 */
	private InputStream getInputStreamFollowRedirects(URLConnection conn) throws SocketTimeoutException
	{
		boolean redirect = false;
		int redirects = 0;
		int response = -1;
		InputStream is = null;
		
		try {

			do {
				// Automatic following is switched off on every hop, so the code below sees the 3xx
				// itself and can apply the protocol and hop limits.
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).setInstanceFollowRedirects(false);
				}
				
				is = conn.getInputStream();				

				redirect = false;
				if (conn instanceof HttpURLConnection) {
					response = ((HttpURLConnection) conn).getResponseCode();
					// For example, 301, 302 and 307 are handled as redirects, while 304 and 306
					// leave the loop with the current stream; 308 is outside the range and is
					// treated as a final response.
					if ( (response >= 300 && response <= 307) && (response != 306) && (response != 304) ) {
						
						URL base = ((HttpURLConnection)conn).getURL();
						String loc = ((HttpURLConnection)conn).getHeaderField("Location");
						AdPopcornLogger.log(context, logTag, "openConnectionCheckRedirects, loc: " + loc, 3);
						
						URL target = null;
						if (loc != null) {
							// Resolving against the current URL lets a relative Location such as
							// "/next" keep the current scheme and host.
							target = new URL(base, loc);
						}
						((HttpURLConnection) conn).disconnect();

						// redirects counts hops already followed; the fifth redirect passes with 4
						// < 5, and a sixth fails the test and returns null.
						if ( target != null && (target.getProtocol().equals("http") || target.getProtocol().equals("https")) && redirects < 5) {
							redirect = true;
							// redirect to new location
							conn = target.openConnection();
							redirects++;
						}
						else {
							return null;
						}
					}
				}
			} while (redirect);
		} catch (SocketTimeoutException e) {
			// Rethrown so the calling thread can flag a timeout; every other failure is only
			// printed here and falls through to return the stream held so far.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return is;
	}
	
	/**
	 * Follows redirects with the same limits as the GET variant, but reopens each new hop as a
	 * POST with 3000 ms timeouts, the system user agent and a JSON content type, then writes
	 * jsonBody again, because a new connection does not carry the original body; jsonBody must be
	 * non-null whenever a redirect is followed.
	 */
	private InputStream getInputStreamFollowRedirectsJsonBody(URLConnection conn, String jsonBody) throws SocketTimeoutException
	{
		boolean redirect = false;
		int redirects = 0;
		int response = -1;
		InputStream is = null;

		try {
			do {
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).setInstanceFollowRedirects(false);
				}
				is = conn.getInputStream();

				redirect = false;
				if (conn instanceof HttpURLConnection) {
					response = ((HttpURLConnection) conn).getResponseCode();
					if ((response >= 300 && response <= 307) && (response != 306) && (response != 304)) {
						URL base = ((HttpURLConnection) conn).getURL();
						String loc = ((HttpURLConnection) conn).getHeaderField("Location");
						AdPopcornLogger.log(context, logTag, "openConnectionCheckRedirectsJsonBody, loc: " + loc, 3);
						
						URL target = null;
						if (loc != null) {
							target = new URL(base, loc);
						}
						((HttpURLConnection) conn).disconnect();

						if (target != null && (target.getProtocol().equals("http") || target.getProtocol().equals("https")) && redirects < 5) {
							redirect = true;
							
							// redirect to new location
							conn = target.openConnection();
							((HttpURLConnection) conn).setRequestMethod("POST");
							
							conn.setDoInput(true);
							conn.setDoOutput(true);
							conn.setReadTimeout(3000);
							conn.setConnectTimeout(3000);
							
							conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
							
							conn.setRequestProperty("Content-Type", "application/json");
							// The body is written and the stream closed before the next pass of
							// the loop calls getInputStream on the new connection; getBytes uses
							// the platform default charset.
							OutputStream os = conn.getOutputStream();
							os.write(jsonBody.getBytes());
							os.flush();
							os.close();
							
							redirects++;
						} 
						else {
							return null;
						}
					}
				}
			} while (redirect);
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * Performs one GET on a worker thread, reads the whole body and always ends by calling
	 * notifyListener, so the listener hears back on success, timeout and error alike.
	 */
	private class HttpGetThread extends Thread 
	{
		private final String tag = "GetHttpRequestThread";
		
		private int actionId;
		private String responseBody = "";
		private String url = "";
		private String extraParams = "";
		/**
		 * Set only by a SocketTimeoutException, letting the listener tell a timeout apart from
		 * another failure; in both cases responseBody stays empty.
		 */
		private boolean timedOut;
		
		private HttpGetThread(int actionId, String url)
		{
			this.actionId = actionId;
			this.url = url;
			this.extraParams = "";
			this.timedOut = false;
		}
		
		@Override
		public void run() {
			super.run();
			
			
			HttpURLConnection conn = null;
			InputStream is = null;
			
			try {
				
				AdPopcornLogger.log(context, tag, "url = " + url, 3);
				
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET"); 
	            conn.setDoInput(true); 
	            conn.setReadTimeout(3000);
	            conn.setConnectTimeout(3000);
	            
	            is = getInputStreamFollowRedirects(conn);
	            
	            if(is != null)
	            {			
					StringBuilder sb = new StringBuilder();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(is));			
					String line = null;
					// readLine strips line terminators, so a multi-line body is joined into one
					// line; JSON still parses after this.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					
					responseBody = sb.toString();
					try {
						// Pretty-prints with a four-space indent when the body parses as a JSON
						// object; otherwise the raw text is logged instead.
						AdPopcornLogger.log(context, actionName(actionId),  "httpResponseString: " + new JSONObject(responseBody).toString(4).trim(), 3);
					} catch (Exception e) {
						AdPopcornLogger.log(context, actionName(actionId),  "httpResponseString: " + responseBody, 3);
					}
	            }
			} catch (SocketTimeoutException e)
			{
				this.timedOut = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {				
				if(is != null)
				{
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				
				if (conn != null)
					conn.disconnect();
				
			}		
			
			JoinResponse response = new JoinResponse();
			response.setNetworkTimeout(this.timedOut);
			response.setResult(this.responseBody);	
			
			if(this.extraParams != null && this.extraParams.length() > 0)
			{
				response.setExtraResult(this.extraParams);
			}
			
			notifyListener(actionId, response);

		}
	}

	/**
	 * Sends one POST on a worker thread. For ids 6, 17, 20, 21 and 22 the body is built from the
	 * shared configuration; for other ids jsonParam is sent. run decides whether the configuration
	 * must first be initialized with an advertising id.
	 */
	private class HttpPostThread extends Thread {

		private final String tag = "PostHttpRequestThread";

		private int actionId;
		private String responseBody = "";
		private String url = "";
		private boolean timedOut;

		private String requestParams;

		/**
		 * Shared by the advertising-id callback and the fallback timer, which run on other
		 * threads; whichever clears it first is the one that calls sendRequest.
		 */
		private boolean waitingAdId = true;
		private int adIdRetryCount = 0;

		private boolean jsonBody;
		private JSONObject jsonParam;
		
		private String stringParam;
		private JSONArray arrayParam;
		
		/**
		 * Passed to buildOfferwallParams for id 6; in run, mode 1 also makes an already
		 * initialized configuration initialize again before sending.
		 */
		private int mode;
		private AdPopcornParameter parameters;
		private String parameter;
		private String rewardKey;

		/**
		 * Used only by getCampaignList for id 6; the endpoint is fixed and jsonParam stays null,
		 * because the body comes from buildOfferwallParams.
		 */
		public HttpPostThread(int actionId, int mode, String parameter) {
			super();
			this.actionId = actionId;
			this.url = "https://api.offerwall.example/ap/v3/sdk/media/MediaService.svc/offerwall";
			this.timedOut = false;
			this.parameters = AdPopcornCore.getInstance(context).getConfig();
			this.mode = mode;
			adIdRetryCount = 0;
			waitingAdId = true;
			jsonBody = true;
			this.parameter = parameter;
		}

		public HttpPostThread(int actionId, String url) {
			super();
			this.actionId = actionId;
			this.url = url;
			this.timedOut = false;
			jsonBody = true;
			this.parameters = AdPopcornCore.getInstance(context).getConfig();
		}

		public HttpPostThread(int actionId, String url, JSONObject jsonParam) {
			super();
			this.actionId = actionId;
			this.url = url;
			this.timedOut = false;
			jsonBody = true;

			this.jsonParam = jsonParam;
			parameters = AdPopcornCore.getInstance(context).getConfig();
			
		}
		
		public HttpPostThread(int actionId, String url, String stringParam, JSONArray arrayParam) {
			super();
			this.actionId = actionId;
			this.url = url;
			this.timedOut = false;
			jsonBody = true;
			
			this.stringParam = stringParam;
			this.arrayParam = arrayParam;
			
			parameters = AdPopcornCore.getInstance(context).getConfig();
		}
		
		/**
		 * Leaves parameters unset, so this constructor suits only ids that skip the
		 * configuration-based body; postJsonWithString uses it for ids 15 and 16.
		 */
		public HttpPostThread(int actionId, String url, JSONObject jsonParam, String rewardKey) {
			super();
			this.actionId = actionId;
			this.url = url;
			this.timedOut = false;
			jsonBody = true;

			this.jsonParam = jsonParam;
			this.rewardKey = rewardKey;
		}

		/**
		 * Opens the POST, chooses and writes the body, follows redirects, reads the reply and
		 * delivers a JoinResponse. It can be called from run, from the advertising-id callback or
		 * from the timer thread.
		 */
		private void sendRequest() {

			HttpURLConnection conn = null;
			InputStream is = null;

			try {

				AdPopcornLogger.log(context, tag, "url = " + url, 3);

				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setReadTimeout(3000);
				conn.setConnectTimeout(3000);

				conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));

				// Ids 17, 21 and 22 share one builder with empty strings, while 20 builds from
				// stringParam and arrayParam; any id not listed leaves requestParams null, and its
				// body comes from jsonParam instead.
				if (actionId == 6) {
					requestParams = parameters.buildOfferwallParams(context, mode, parameter);
				} else if (actionId == 17 || actionId == 21 || actionId == 22) {
					requestParams = parameters.buildRequestParams(context, "", "");
				} else if (actionId == 20){
					requestParams = parameters.buildActionParams(context, stringParam, arrayParam);
				}

				// A JSON body goes out under an application/json content type and is passed to the
				// JSON redirect helper so a redirect can resend it.
				if (jsonBody) {
					conn.setRequestProperty("Content-Type", "application/json");					
					OutputStream os = conn.getOutputStream();

					if (actionId == 6 || actionId == 17 || actionId == 20
							|| actionId == 21 || actionId == 22) {
						AdPopcornLogger.log(context, tag, "useJsonBody parameter = "  + requestParams, 3);
						// Written on the first connection before any response is read; if that
						// response is a redirect, the helper writes the same string to the next
						// hop.
						os.write(requestParams.getBytes());
						os.flush();
						os.close();

						is = getInputStreamFollowRedirectsJsonBody(conn, requestParams);
					} else {						
						AdPopcornLogger.log(context, tag, "useJsonBody parameter = "  + jsonParam.toString(), 3);
						os.write(jsonParam.toString().getBytes());
						os.flush();
						os.close();

						is = getInputStreamFollowRedirectsJsonBody(conn, jsonParam.toString());
					}

					if (is != null) {
						StringBuilder sb = new StringBuilder();

						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}

						responseBody = sb.toString();
						try {
							AdPopcornLogger.log(context, actionName(actionId), "httpResponseString: " + new JSONObject(responseBody).toString(4).trim(), 3);
						} catch (Exception e) {
							AdPopcornLogger.log(context, actionName(actionId), "httpResponseString: " + responseBody, 3);
						}
					}
				} else {					
					// Form-encoded alternative: the parameters go out as a single field q, encoded
					// in UTF-8, and redirects use the plain helper, which does not resend a body.
					AdPopcornLogger.log(context, tag, "q = " + requestParams, 3);

					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write("q=" + requestParams);
					writer.flush();
					writer.close();
					os.close();

					is = getInputStreamFollowRedirects(conn);

					if (is != null) {
						StringBuilder sb = new StringBuilder();

						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}

						responseBody = sb.toString();
						try {
							AdPopcornLogger.log(context, actionName(actionId), "httpResponseString: " + new JSONObject(responseBody).toString(4).trim(), 3);
						} catch (Exception e) {
							AdPopcornLogger.log(context, actionName(actionId), "httpResponseString: " + responseBody, 3);
						}
					}
				}
				
			} catch (SocketTimeoutException e) {
				// A timeout clears any partial body and sets the flag, while other failures clear
				// only the body, so the listener gets an empty result with timedOut false.
				this.timedOut = true;
				responseBody = "";
				e.printStackTrace();
			} catch (Exception e) {
				responseBody = "";
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (conn != null)
					conn.disconnect();
			}

			JoinResponse response = new JoinResponse();
			response.setNetworkTimeout(this.timedOut);
			response.setResult(this.responseBody);

			// Clears the flag that run set for id 6, once the request has finished either way.
			if (actionId == 6)
				parameters.setRequesting(false);
			
			// Id 16 carries the reward key back to the listener, and that id is also the one whose
			// listener stays registered. Id 20 carries the uploaded actions back.
			if (actionId == 16) {
				response.setRewardKey(rewardKey);
			} else if (actionId == 20) {
				response.setExtraResult(arrayParam.toString());
			}
			notifyListener(actionId, response);
		}

		/**
		 * Ids 6, 17, 20, 21 and 22 need an initialized configuration. If it is already
		 * initialized, the request is sent at once. Otherwise the advertising id is requested with
		 * a callback that initializes and sends. If that call returns null right away, a 3000 ms
		 * timer is armed as a fallback. All other ids are sent directly.
		 */
		@Override
		public void run() {
			super.run(); 
			
			try {
				if (actionId == 6 || actionId == 17 
						|| actionId == 21 || actionId == 22 || actionId == 20) {
					
					if (actionId == 6)
						parameters.setRequesting(true);
					
					if (parameters.isInitialized()) {
						AdPopcornLogger.log(context, tag, "AdPOPcornParameter already initialized", 3);
						
						// With mode 1, initialize runs again with the stored advertising id before
						// sending; other modes send with the configuration as it is.
						if (mode == 1) {
							parameters.initialize(context, parameters.getAdvertisingId());

							sendRequest();
						} else
							sendRequest();
						
					} else {
						AdPopcornLogger.log(context, tag, "AdPOPcornParameter creating...", 3);
						
						DeviceIDManger deviceIdMgr = DeviceIDManger.getInstance(context);
						AdvertisingIdClient.AdInfo adInfo = deviceIdMgr.getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {

							@Override
							public void onResult(AdvertisingIdClient.AdInfo adInfo) {
								if (adInfo != null) {
									AdPopcornLogger.log(context, tag, "onResult, adInfo adid : " + adInfo.getId(), 3);
									
									// The callback sends only while the count is still zero, which
									// means the timer has not yet made its fallback send.
									if (adIdRetryCount == 0) {
										waitingAdId = false;
										if (adInfo != null)
											parameters.initialize(context, adInfo.getId());
										else
											parameters.initialize(context, "");
										sendRequest();
									}
								}
							}
						});

						// The timer is armed only when getAndroidADID returns null synchronously;
						// in that case either the callback or the timer sends, whichever runs
						// first.
						if (adInfo == null) {
							
							try {
								Timer adTimer = new Timer();
								adTimer.schedule(new TimerTask() {
									@Override
									public void run() {

										// waitingAdId is cleared by the callback, so the timeout
										// sends only when no id has arrived within 3000 ms. The
										// count is raised before sending, so a late callback sends
										// nothing.
										if (waitingAdId) {
											AdPopcornLogger.log(context, tag, "AdInfo timeout", 3);
											waitingAdId = false;
											adIdRetryCount++;
											parameters.initialize(context, "");
											sendRequest();
										}

									}
								}, 1000 * 3);
							} catch (Exception e) {

							}

						}
					}
					
				} else {
					sendRequest();
				}
			} catch (Exception e) {
				// Any exception from the steps above is printed and the requesting flag is
				// cleared, so it is not left set when sendRequest was never reached.
				e.printStackTrace();
				parameters.setRequesting(false);
			}
		}
	}

	/**
	 * Checks whether a package is installed by asking the PackageManager for its application info,
	 * and always delivers a JoinResponse carrying only the installed flag.
	 */
	private class PackageCheckThread extends Thread
	{
		private int actionId;
		private boolean installed;
		private String packageName = "";
		private Context context;

		public PackageCheckThread(Context context, int actionId, String packageName)
		{
			this.context = context;
			this.actionId = actionId;
			
			this.packageName = packageName;
			this.installed = false;
		}

		@Override
		public void run() {
			super.run();
			
			if (this.packageName != null || this.packageName != null && !this.packageName.equals("default_schema"))
			{
				try {
					// A missing package makes this call throw, which the catch below turns into
					// installed false; flags 0 ask for no extra metadata.
					context.getPackageManager().getApplicationInfo(this.packageName, 0);
					this.installed = true;
				} catch (Exception e) {
					this.installed = false;
				}
			}
			
			JoinResponse response = new JoinResponse();
			response.setInstalled(this.installed);
			notifyListener(actionId, response);
		}
	}
	
	/**
	 * Maps an action id to the label used when logging responses; ids that are not mapped, such as
	 * 10, get "HttpRequestThread".
	 */
	private String actionName(int actionId)
	{
		String s = "";
		
		if(actionId == 0)
		{
			s = "CHECK_JOIN";
		}
		else if(actionId == 1)
		{
			s = "JOIN_CAMPAIGN";
		}
		else if(actionId == 2)
		{
			s = "CHECK_AND_JOIN_CAMPAIGN";
		}
		else if(actionId == 3)
		{
			s = "CHECK_PACKAGE_NAME";
		}
		else if(actionId == 4)
		{
			s = "CHECK_PACKAGE_NAME_AND_JOIN_CAMPAIGN";
		}
		else if(actionId == 5)
		{
			s = "COMPLETE_REWARD_APP_INSTALL";
		} 
		else if (actionId == 19) 
		{
			s = "COMPLETE_REWARD_APP_EXECUTE";
		} 
		else if(actionId == 6)
		{
			s = "GET_CAMPAIGN_LIST";
		}
		else if(actionId == 7)
		{
			s = "GET_CS_CAMPAIGN_LIST";
		}
		else if(actionId == 8)
		{
			s = "SEND_CS";
		}
		else if(actionId == 9)
		{
			s = "GET_REWARD_HISTORY";
		} 
		else if (actionId == 11) 
		{
			s = "GET_VIDEO_AD_INFO";
		} 
		else if (actionId == 12) 
		{
			s = "COMPLETE_REWARD_VIDEO";
		}
		else if(actionId == 13)
		{
			s = "AUTO_COMPLETE_REWARD_CPI";
		}
		else if(actionId == 14)
		{
			s = "CHECK_URL";
		}
		else if(actionId == 15)
		{
			s = "GET_PENDING_CLIENT_REWARD";
		}
		else if(actionId == 16)
		{
			s = "COMPLETE_CLIENT_REWARD";
		}
		else if(actionId == 17)
		{
			s = "LOAD_COMBINE_VIDEO_AD";
		} 
		else if (actionId == 18) 
		{
			s = "JOIN_REWARD_VIDEO_AD";
		} 
		else if (actionId == 20) 
		{
			s = "COLLECT_ADPOPCORN_ACTION";
		} 
		else if (actionId == 21) 
		{
			s = "GET_EARNABLE_REWARD_INFO";
		} 
		else if (actionId == 22) 
		{
			s = "LOAD_POPUP_AD";
		} 
		else
		{
			s = "HttpRequestThread";
		}
		
		return s;
	}
	
	/**
	 * Creates the map on first use and evicts the oldest key once it holds more than 15 entries.
	 * For example, with 16 entries the first one is removed, leaving 15, and the put brings it
	 * back to 16. Registering a different listener for an existing id replaces it but keeps the
	 * id's original position in the order.
	 */
	private void registerListener(int actionId, NetResponseListener l)
	{
		if(listeners == null)
			listeners = new LinkedHashMap();
		
		if(listeners.size() > 15)
		{
			Iterator it = listeners.keySet().iterator();
			// The key is unboxed here and boxed again by remove, so the Integer key is found
			// through Map.remove(Object).
			int removeKey = (Integer)it.next();
			listeners.remove(removeKey);
		}
		
		if(listeners.get(actionId) == null || listeners.get(actionId) != l)
			listeners.put(actionId, l);
	}
	
	/**
	 * Looks up the listener when the posted runnable runs on the main thread, not when it is
	 * posted. With no listener for the id, the response is sent to every registered listener.
	 * Otherwise one listener gets it and is then removed, except for id 16. Exceptions raised
	 * while posting are swallowed.
	 */
	private void notifyListener(final int actionId, final JoinResponse response)
	{
		try {
			if(mainHandler == null)
				mainHandler = new Handler(Looper.getMainLooper());
	
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					if(listeners != null)
					{
						NetResponseListener l = (NetResponseListener)listeners.get(actionId);
						if(l == null)
						{
							Iterator it = listeners.keySet().iterator();
							while(it.hasNext())
							{
								((NetResponseListener)listeners.get(it.next())).onNetResponseListener(actionId, response);
							}			
						}
						else
						{
							l.onNetResponseListener(actionId, response);
							
							// The client reward listener stays registered for later responses.
							if( actionId != 16 ){
								listeners.remove(actionId);
							}
						}
					}
				}
			});		
		} catch(Exception e){
		}
	}
	
	/**
	 * Ids 3 and 4 check whether the package named by params is installed; id 14 sends a GET; any
	 * other id only registers the listener.
	 */
	public void requestWithStrings(int actionId, String params, String url, NetResponseListener l)
	{
		registerListener(actionId, l);
		
		switch (actionId) {
		case 3:
			new PackageCheckThread(context, actionId, params).start();			
			break;
		case 4:
			new PackageCheckThread(context, actionId, params).start();
			break;
		case 14 :
			// params comes first in the concatenation, so it holds the start of the URL and url is
			// appended to it.
			new HttpGetThread(actionId, params+url).start();
		default:
			break;
		}
	}

	/**
	 * Any failure while registering or starting the thread is swallowed; the thread builds its
	 * body from stringParam and arrayParam when actionId is 20.
	 */
	public void postWithArray(int actionId, String url, String stringParam, JSONArray arrayParam, NetResponseListener l) {
		
		try {
			registerListener(actionId, l);
			new HttpPostThread(actionId, url, stringParam, arrayParam).start();
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Each listed id sends jsonParam as its JSON body; any other id registers the listener but
	 * starts no request, so that listener is never called for it.
	 */
	public void postJson(int actionId, String url, JSONObject jsonParam, NetResponseListener l)
	{
		registerListener(actionId, l);
		
		switch (actionId) {
		case 5:
		case 1:
		case 8:
		case 13: 
		case 2:
		case 0:
		case 7: 
		case 9:
		case 11: 
		case 12: 
		case 18: 
		case 19:
			
			new HttpPostThread(actionId, url, jsonParam).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Ids 15 and 16 carry a reward key; for id 16 the key comes back in the response, and that
	 * listener stays registered after delivery.
	 */
	public void postJsonWithString(int actionId, String url, JSONObject jsonParam, String rewardKey, NetResponseListener l)
	{
		registerListener(actionId, l);
		
		switch (actionId) {
		case 15: 
		case 16:
			
			new HttpPostThread(actionId, url, jsonParam, rewardKey).start();
			break;
		}
	}
	
	/**
	 * For ids 17, 21 and 22 the body is built from the shared configuration with empty strings,
	 * after the advertising-id step in run.
	 */
	public void requestOfferAction(int actionId, String url, NetResponseListener l) {
		registerListener(actionId, l);
		
		switch (actionId) {
		case 17:
		case 21:
		case 22:
			
			new HttpPostThread(actionId, url).start();
			break;
		}
	}

	/**
	 * The request always runs as id 6; mode selects how its body is built.
	 */
	public void getCampaignList(int mode, String params, NetResponseListener l) {
		registerListener(6, l);
		new HttpPostThread(6, mode, params).start();
	}
	
}
