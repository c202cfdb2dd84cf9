/*
 * Coordinates the ad SDK through one shared instance that getInstance builds from manifest
 * meta-data and persisted values. Every network request made here goes through apiClient with this
 * object as listener, and onNetResponseListener routes each answer by request code to its handler.
 * Popup and video ads follow a load-then-show cycle: a load stores a parsed list and resets an
 * index, each show or dismiss advances that index, and listeners hear success or a numbered error.
 * User actions are queued in SdkManager storage and uploaded in batches, client rewards use a
 * pending/complete exchange whose state lives in rewardStore, and permission and account checks
 * gate ad loading.
 */
package com.igaworks.adpopcorn.cores;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.igaworks.adpopcorn.activity.ApVideoAdActivity;
import com.igaworks.adpopcorn.activity.dialog.AdPopcornPageDialog;
import com.igaworks.adpopcorn.activity.dialog.PopupAdDialog;
import com.igaworks.adpopcorn.activity.dialog.PopupDialogs;
import com.igaworks.adpopcorn.cores.common.APPopupAdError;
import com.igaworks.adpopcorn.cores.common.APUpdateLog;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.cores.common.AdPopcornLogger;
import com.igaworks.adpopcorn.cores.common.DensityUtil;
import com.igaworks.adpopcorn.cores.common.ImageDownloader;
import com.igaworks.adpopcorn.cores.common.NetworkUtil;
import com.igaworks.adpopcorn.cores.common.Strings;
import com.igaworks.adpopcorn.cores.model.APClientRewardItem;
import com.igaworks.adpopcorn.cores.model.AdItem;
import com.igaworks.adpopcorn.cores.model.JoinResponse;
import com.igaworks.adpopcorn.cores.model.VideoAdItem;
import com.igaworks.adpopcorn.cores.network.NetworkController;
import com.igaworks.adpopcorn.cores.parser.ClientRewardParser;
import com.igaworks.adpopcorn.cores.parser.PopupAdParser;
import com.igaworks.adpopcorn.cores.parser.RewardResult;
import com.igaworks.adpopcorn.cores.parser.VideoListParser;
import com.igaworks.adpopcorn.cores.reward.client.RewardHelper;
import com.igaworks.adpopcorn.cores.reward.client.RewardStore;
import com.igaworks.adpopcorn.cores.reward.request.RequestJsonBuilder;
import com.igaworks.adpopcorn.interfaces.IAPClientRewardCallbackListener;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPPopupAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPRewardInfoCallbackListener;
import com.igaworks.adpopcorn.interfaces.IAPShowVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.ICommonAPCallbackListener;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces so the same object receives network responses,
 * client-reward results to forward, and user numbers pushed by the common framework.
 */
public class AdPopcornCore implements
		NetworkController.NetResponseListener,
		IAPClientRewardCallbackListener, ICommonAPCallbackListener {

	/**
	 * Shared reference; the constructor also assigns it, so building an AdPopcornCore directly
	 * replaces whatever getInstance returned before.
	 */
	private static AdPopcornCore instance;
	private final String appSettingsAction = "android.settings.APPLICATION_DETAILS_SETTINGS";
	/**
	 * Request codes passed to requestPermissions and startActivityForResult; the host activity's
	 * result callbacks receive these values back from the platform.
	 */
	private final int permissionRequestCode = 10025;
	private final int accountRequestCode = 10026;
	private final String logTag = "IGAW_ADPOPCORN";
	private final String clientRewardLogTag = "IGAW_ADPOPCORN_CLIENT_REWARD";
	private final String videoLogTag = "IGAW_VIDEO_AD";
	/**
	 * context is overwritten by showPermissionDialog, showPopupAd, loadPopupAd, loadVideoAd and
	 * showVideoAd, and activity by the first two, so later handlers, toasts and dialogs use
	 * whichever was passed most recently.
	 */
	private Context context;
	private Activity activity;
	/**
	 * When true, the action, popup, video and reward-summary requests go to the staging host; the
	 * pending and complete reward requests always use the production host.
	 */
	public static boolean useStaging = false;
	private AdPopcornParameter config;
	/**
	 * Created lazily by whichever method first needs to send a request; every request passes this
	 * object as its response listener.
	 */
	private NetworkController apiClient;
	private CommonFrameworkImpl commonFramework;
	private PopupDialogs.LoadingDialog progressDialog;
	private Strings stringResources;
	private PopupDialogs.ConfirmDialog rewardDialog;
	/**
	 * popupIndex points at the popup ad to show next; -1 means nothing is loaded or every loaded
	 * ad has been shown, and showPopupAd then reports 5003.
	 */
	private List popupAdList;
	private int popupIndex = -1;
	private IAPPopupAdEventListener popupAdListener;
	/**
	 * videoIndex points at the next video to show; loadVideoAd sets it to 0 before the list
	 * arrives, playVideoAd sets -1 after the last one, and handleVideoShowResponse's failure path
	 * wraps it to 0.
	 */
	private List videoAdList;
	private int videoIndex = -1;
	private IAPLoadVideoAdEventListener loadVideoAdListener;
	private IAPShowVideoAdEventListener showVideoAdListener;
	private IAdPOPcornEventListener eventListener = null;
	private IAPClientRewardCallbackListener clientRewardListener = null;
	private IAPRewardInfoCallbackListener rewardInfoListener = null;
	private RewardHelper rewardHelper = new RewardHelper();
	private RequestJsonBuilder jsonBuilder = new RequestJsonBuilder();
	/**
	 * Holds user key, app id, product name, result and message from the latest pending-reward
	 * response; the completion requests and handlePendingRewardResponse read it, so its values
	 * only describe a response after parseRewardItems has run.
	 */
	private RewardStore rewardStore = new RewardStore();
	/**
	 * Set by getInstance when the manifest asks for client rewards; requestPendingRewards does
	 * nothing while it is false.
	 */
	private boolean clientRewardEnabled = false;
	/**
	 * When false, READ_PHONE_STATE is neither requested nor checked, and hasPhoneStatePermission
	 * reports it as granted.
	 */
	private boolean usePhoneState = false;
	/**
	 * Bit mask of permissions the app marks as not required; 0 means unset in memory, so
	 * getExceptionPermissions falls back to the persisted value.
	 */
	private int exceptionPermissions = 0;
	/**
	 * Returned by restoreUsn when no user number has been stored.
	 */
	private String defaultUsn = "";
	
	/**
	 * Returns the in-memory mask when non-zero, otherwise the value saved under
	 * adpopcorn_sdk_flag/exceptionPermissionList, defaulting to 0. For example a stored 9 has bits
	 * 1 and 8 set, so hasAccountPermission and hasStoragePermission both treat their permission as
	 * waived.
	 */
	public int getExceptionPermissions() {
		if(exceptionPermissions == 0)
		{
			return SdkManager.getInstance().getInt(context, "adpopcorn_sdk_flag", "exceptionPermissionList", 0);
		}
		else
		{
			return exceptionPermissions;	
		}
	}

	/**
	 * Persists the mask before caching it, so if the write throws the field keeps its old value.
	 * Passing 0 makes later reads go back to storage, which then also holds 0.
	 */
	public void setExceptionPermissions(int exceptionPermissions) {
		try{
			SdkManager.getInstance().putInt(context, "adpopcorn_sdk_flag", "exceptionPermissionList", exceptionPermissions);
			this.exceptionPermissions = exceptionPermissions;			
		}catch(Exception e){}
	}
	
	public boolean usesPhoneState() {
		return usePhoneState;
	}

	public void setUsePhoneState(boolean usePhoneState) {
		this.usePhoneState = usePhoneState;
	}
	
	/**
	 * Routes each response by the request code it was sent with: 15 pending rewards, 16 reward
	 * completion, 17 video list, 18 video join, 20 action upload, 21 reward summary, 22 popup
	 * list. Any other code is dropped, so a new request type needs a case here and a matching code
	 * at its send site.
	 */
	@Override
	public void onNetResponseListener(int requestCode, JoinResponse response) {

		switch (requestCode) {
		case 15:
			handlePendingRewardResponse(response);
			break;
		case 16:
			handleRewardCompleted(response);
			break;
		case 17:
			handleVideoListResponse(response);
			break;
		case 18:
			handleVideoShowResponse(response);
			break;
		case 20:
			handleCollectActionResponse(response);
			break;
		case 21:
			handleEarnableRewardResponse(response);
			break;
		case 22:
			handlePopupLoadResponse(response);
			break;
		default:
			break;
		}

	}

	/**
	 * Assigns the shared instance first, registers for usn pushes when a common framework exists,
	 * loads string resources, then initialises rewardHelper and jsonBuilder from the config's app
	 * key, hash key and usn. Failures inside the initialisation block are swallowed, leaving the
	 * helpers as they were.
	 */
	public AdPopcornCore(Context context, AdPopcornParameter config) {

		this.context = context;
		instance = this;

		commonFramework = (CommonFrameworkImpl) CommonFrameworkFactory
				.getCommonFramework();
		if (commonFramework != null) {
			commonFramework.setCommonAPCallbackListener(this);
		}

		this.stringResources = Strings.getInstance(context);
		if (this.stringResources != null)
			this.stringResources.load();

		try {
			this.context = context;
			this.config = config;
			// The network type is captured once here; showVideoAd reads it afresh for each join
			// request.
			this.config.setNetwork(NetworkUtil.getNetworkType(context));
			if (this.rewardHelper == null) {
				this.rewardHelper = new RewardHelper();
			}
			this.rewardHelper.init(this.config.getAppKey(), this.config.getHashKey(),
					this.config.getUsn(), this.context);

			if (this.jsonBuilder == null) {
				this.jsonBuilder = new RequestJsonBuilder();
			}
			this.jsonBuilder.init(this.config.getAppKey(), this.config.getUsn(), this.context);

		} catch (Exception e) {
		}
		
		AdPopcornLogger.log(context, "AP_OFFER", "adpopcorn sdk version : " + APUpdateLog.SDK_VERSION, 3);
		AdPopcornLogger.log(context, "AP_OFFER", "adpopcorn sdk app key : " + this.config.getAppKey(), 3);

	}

	/**
	 * Builds the instance on the first call only; later calls return it unchanged and ignore their
	 * context. Manifest meta-data supplies app key, hash key, market and reward type, then the
	 * persisted usn and market override the config, and finally a store-presence flag is set. A
	 * missing meta-data bundle ends in the catch and the instance is built from the parameter's
	 * defaults.
	 */
	public static AdPopcornCore getInstance(Context context) {

		if (instance == null) {
			
			AdPopcornParameter parameter = new AdPopcornParameter(context);
			boolean isClientReward = false;
			
			try {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
			
				// Values are concatenated onto an empty string because Android delivers
				// numeric-looking meta-data as numbers, and the config needs text.
				if (ai.metaData.containsKey("igaworks_app_key")) {
					parameter.setAppKey("" + ai.metaData.get("igaworks_app_key"));
				}
				if (ai.metaData.containsKey("igaworks_hash_key")) {
					parameter.setHashKey("" + ai.metaData.get("igaworks_hash_key"));
				}
				if (ai.metaData.containsKey("igaworks_market_info")) {
					parameter.setMarket("" + ai.metaData.get("igaworks_market_info"));
				}
				
				String rewardType = "";
				if (ai.metaData.containsKey("igaworks_reward_server_type")) {
					// The cast needs a string value; any other type throws ClassCastException,
					// which the outer catch prints, leaving client reward off.
					rewardType = (String) ai.metaData
							.get("igaworks_reward_server_type");
				}
				if (rewardType != null && rewardType.equals("client")) {
					isClientReward = true;
					AdPopcornLogger.log(context, "AP_OFFER", "adpopcron sdk reward type : sdk(client)", 3);
				} else {
					AdPopcornLogger.log(context, "AP_OFFER", "reward server type : server", 3);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The constructor keeps this same parameter object as config, so changes made to
			// parameter below, such as setMarketAppInstalled, reach instance.config.
			instance = new AdPopcornCore(context, parameter);
			
			if (isClientReward) {
				instance.setClientRewardEnabled(isClientReward);
			}
			// The persisted usn and market are applied after construction and override what the
			// manifest supplied; restoreUsn also re-initialises rewardHelper through setUserId.
			instance.restoreUsn(context);
			instance.applyMarketInfo(context);
			
			// true if any of the listed store apps is installed
			PackageManager pm = context.getPackageManager();
			boolean showStore = false;
			
			// getApplicationInfo throws NameNotFoundException for an absent package, so reaching
			// the next line means the package is installed; each later probe runs only while none
			// has been found.
			try {
				pm.getApplicationInfo("com.skt.skaf.A000Z00040", 0);
				showStore = true;
			} catch (Exception e) {
			}
			
			if (!showStore) {
				try {
					pm.getApplicationInfo("com.kt.olleh.storefront", 0);
					showStore = true;
				} catch (Exception e) {
				}
			}

			if (!showStore) {
				try {
					pm.getApplicationInfo("com.kt.olleh.istore", 0);
					showStore = true;
				} catch (Exception e) {
				}
			}

			if (!showStore) {
				try {
					pm.getApplicationInfo("com.lguplus.appstore", 0);
					showStore = true;
				} catch (Exception e) {
				}
			}

			if (!showStore) {
				try {
					pm.getApplicationInfo("android.lgt.appstore", 0);
					showStore = true;
				} catch (Exception e) {
				}
			}
			
			parameter.setMarketAppInstalled(showStore);

		}

		return instance;

	}

	public AdPopcornParameter getConfig() {

		return config;

	}

	/**
	 * Stores the new usn and re-initialises rewardHelper so pending-reward requests carry it;
	 * jsonBuilder is not re-initialised here and keeps the usn from its last init call. Exceptions
	 * are swallowed.
	 */
	public void updateUsn(String usn) {

		try {

			if (this.config != null) {
				this.config.setUsn(usn);
			}

			if (this.rewardHelper != null && this.config != null) {
				this.rewardHelper.init(this.config.getAppKey(), this.config.getHashKey(),
						this.config.getUsn(), this.context);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Persists the usn under adpopcorn_parameter/adpopcorn_sdk_usn, where restoreUsn reads it on
	 * the next getInstance, then applies it in memory through updateUsn. isRestore only suppresses
	 * the log line.
	 */
	public void setUserId(Context context, String usn, boolean isRestore) {

		try {
			
			if(!isRestore){
			
				AdPopcornLogger.print(context, logTag, "AdPopcorn >> setUserId : " + usn, 2);
			}
			
			SdkManager.getInstance().putString(context, "adpopcorn_parameter", "adpopcorn_sdk_usn", usn);
			updateUsn(usn);
		} catch (Exception e) {}

	}

	public void setMarketInfo(String marketInfo) {

		if (this.config != null) {
			this.config.setMarket(marketInfo);
		}

	}

	public void setClientRewardListener(
			IAPClientRewardCallbackListener clientRewardListener) {

		this.clientRewardListener = clientRewardListener;

	}

	public void setEventListener(IAdPOPcornEventListener eventListener) {

		this.eventListener = eventListener;

	}

	public void setClientRewardEnabled(boolean clientRewardEnabled) {

		this.clientRewardEnabled = clientRewardEnabled;

	}

	/**
	 * Writes any key into the config, then re-initialises rewardHelper and jsonBuilder only for
	 * the app key or hash key, the values they are built from. A null key ends in the catch
	 * without re-initialising anything.
	 */
	public void setConfigValue(String key, String value) {

		try {

			if (this.config != null) {
				this.config.setValue(key, value);
			}

			if (key.equals("igaworks_app_key")) {
				this.rewardHelper.init(this.config.getAppKey(), this.config.getHashKey(),
						this.config.getUsn(), this.context);
				this.jsonBuilder.init(this.config.getAppKey(), this.config.getUsn(),
						this.context);
			} else if (key.equals("igaworks_hash_key")) {
				this.rewardHelper.init(this.config.getAppKey(), this.config.getHashKey(),
						this.config.getUsn(), this.context);
				this.jsonBuilder.init(this.config.getAppKey(), this.config.getUsn(),
						this.context);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Forwards session start or end to the common framework; ending a session also uploads the
	 * queued actions. With no common framework only the log line is written and nothing is
	 * flushed.
	 */
	public void setAdBrixSession(boolean start) {

		try {

			if (start) {
				AdPopcornLogger.print(context, logTag, "adbrix_start_session", 2);
			} else {
				AdPopcornLogger.print(context, logTag, "adbrix_end_session", 2);
			}

			if (commonFramework != null) {

				if (start) {
					commonFramework.startSession(context);
				} else {
					commonFramework.endSession();
					flushCollectedActions();
				}

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Uploads the locally queued actions with request code 20. They leave the queue only when
	 * handleCollectActionResponse sees Result=true, so a failed upload keeps the actions for the
	 * next flush. An empty or missing queue sends nothing.
	 */
	public void flushCollectedActions() {

		try {

			String value = SdkManager.getInstance().getString(context, "adpopcorn_action", "collected_action_list", "");

			if (value != null && value.length() > 0) {
				
				AdPopcornLogger.print(context, logTag, "flushAdPopcornAction activity exists", 2);

				// A stored value that is not a JSON array throws here, and the queue stays as
				// stored, so every later flush fails the same way until it is replaced.
				JSONArray actions = new JSONArray(value);
				
				if (apiClient == null) {
					apiClient = new NetworkController(context);
				}
				if(useStaging){
					apiClient.postWithArray(
							20,
							"https://api-staging.example/ap/v3/sdk/behavior/behaviorservice.svc/action", "action",
							actions, this);

				}else{
					apiClient.postWithArray(
							20,
							"https://api.example/ap/v3/sdk/behavior/behaviorservice.svc/action", "action",
							actions, this);
				}
				

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Flushes only the common framework's data; the action queue is uploaded separately by
	 * flushCollectedActions.
	 */
	public void flush() {

		try {

			if (commonFramework != null) {
				commonFramework.flush();
			}

		} catch (Exception e) {
		}

	}
	
	/**
	 * __UNDEFINED__MARKET__ is the default returned when no market was persisted, so only a stored
	 * value replaces the config's market.
	 */
	public void applyMarketInfo(Context context) {

		try {
			
			String value = SdkManager.getInstance().getString(context, "adpopcorn_parameter",
					"adpopcorn_sdk_market", "__UNDEFINED__MARKET__");

			if (!value.equals("__UNDEFINED__MARKET__")) {
				
				setMarketInfo(value);
				
			}

		} catch (Exception e) {
		}

	}
	
	/**
	 * Returns the persisted usn and applies it through setUserId, which writes the same value back
	 * and re-initialises rewardHelper. With nothing stored, or on an exception, it returns
	 * defaultUsn without touching the config.
	 */
	public String restoreUsn(Context context){
		
		String usn;

		try {

			usn = SdkManager.getInstance().getString(context, "adpopcorn_parameter", "adpopcorn_sdk_usn", "__UNDEFINED__USN__");

			if (!usn.equals("__UNDEFINED__USN__")) {

				AdPopcornLogger.log(context, "AP_OFFER", "restoreUsn : " + usn, 3);
				
				setUserId(context, usn, true);
				
				return usn;
				
			}
		} catch (Exception e) {
			
		}
		
		return defaultUsn;

	}

	/**
	 * Builds one action record and routes it by type: open_offerwall first uploads the queue and
	 * then posts this action on its own, the three popup actions are posted at once without
	 * touching the queue, and every other type is appended to the persisted queue for a later
	 * flush. A null value ends in the catch, so nothing is sent or queued.
	 */
	public void collectAction(String value, String extraValue) {

		try {

			AdPopcornLogger.print(context, logTag, "collectAdpopcornAction : " + value + ", params : " + extraValue, 2);

			JSONObject actionData = new JSONObject();
			actionData.put("action_type", value);

			if (extraValue != null && extraValue.length() > 0) {
				// additional_data is omitted rather than stored empty when extraValue is null or
				// empty.
				actionData.put("additional_data", extraValue);
			}

			// The timestamp is milliseconds since the epoch at the moment of collection, not of
			// upload, so queued actions keep their original times.
			actionData.put("action_timestamp", Calendar.getInstance()
					.getTimeInMillis());

			if (value.equals("open_offerwall")) {

				flushCollectedActions();

				if (apiClient == null) {
					apiClient = new NetworkController(context);
				}

				JSONArray array = new JSONArray();
				array.put(actionData);

				if(useStaging)
				{
					apiClient.postWithArray(
							20,
							"https://api-staging.example/ap/v3/sdk/behavior/behaviorservice.svc/action", "action",
							array, this);
				}
				else
				{
					apiClient.postWithArray(
							20,
							"https://api.example/ap/v3/sdk/behavior/behaviorservice.svc/action", "action",
							array, this);
				}

			} 
			else if (value.equals("load_popup_ad")
					|| value.equals("impression_popup_ad")
					|| value.equals("click_popup_ad")) {

				if (apiClient == null) {
					apiClient = new NetworkController(context);
				}

				JSONArray array = new JSONArray();
				array.put(actionData);

				if(useStaging)
				{
					apiClient.postWithArray(
							20,
							"https://api-staging.example/ap/v3/sdk/behavior/behaviorservice.svc/action", "action",
							array, this);
				}
				else
				{
					apiClient.postWithArray(
							20,
							"https://api.example/ap/v3/sdk/behavior/behaviorservice.svc/action", "action",
							array, this);
				}

			} else {

				// Example: a stored queue of [{A}] becomes [{A},{B}] after this call appends B,
				// and an empty or missing value starts a new array. A stored value that is not
				// valid JSON throws, and the new action is dropped in the catch.
				String queued = SdkManager.getInstance().getString(context, "adpopcorn_action",
						"collected_action_list", "");

				JSONArray array;

				if (queued != null && queued.length() > 0) {
					array = new JSONArray(queued);
				} else {
					array = new JSONArray();
				}

				array.put(actionData);

				SdkManager.getInstance().putString(context, "adpopcorn_action",
						"collected_action_list", array.toString());

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Always records the event through collectAction; except for the four special or choice
	 * campaign events, it also reports it to the common framework as a custom event tagged with
	 * the SDK version. Example: show_video_ad with extra abc is reported as show_video_ad_abc.
	 */
	public void trackEvent(String event, String extraValue) {

		collectAction(event, extraValue);

		if (event != null
				&& (event.equals("impression_special_campaign")
						|| event.equals("click_special_campaign")
						|| event.equals("impression_adpopcorn_choice_campaign") || event
							.equals("click_adpopcorn_choice_campaign"))) {
		} else {

			String version = APUpdateLog.SDK_VERSION;

			try {

				if (extraValue != null && extraValue.length() > 0) {
					event = event + "_" + extraValue;
				}

				if (commonFramework != null) {
					commonFramework.custom("adpopcorn", event, version);
				}

			} catch (Exception e) {
			}

		}

	}

	/**
	 * Called by the common framework; a non-empty usn updates the in-memory config and
	 * rewardHelper but, unlike setUserId, is not persisted, so restoreUsn will not return it
	 * later.
	 */
	@Override
	public void OnCommonSetUsn(String usn) {

		AdPopcornLogger.log(context, "AP_OFFER", "AdPopcorn OnCommonSetUsn :" + usn, 3);
		if (usn != null && usn.length() > 0) {

			updateUsn(usn);

		} else {
			
			AdPopcornLogger.log(context, "AP_OFFER", "OnCommonSetUsn : usn empty", 3);
			
		}

	}

	/**
	 * Returns whether the activity should be laid out in landscape. If the activity already
	 * requests a fixed orientation, the current configuration decides and nothing changes.
	 * Otherwise, unless the allScreenOrientation flag is stored, the activity is locked to its
	 * current orientation, using the sensor variant where the matching flag allows it.
	 */
	public boolean applyScreenOrientation(Activity activity) {

		try {

			AdPopcornLogger.log(context, "AP_OFFER", "setScreenConfiguration : " + activity.getRequestedOrientation(), 3);
			// Any requested value other than UNSPECIFIED counts as explicit, sensor-based modes
			// included, so the method returns early without locking.
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		} catch (Exception e) {
		}

		boolean isSupportAllScreenOrientation = SdkManager.getInstance().getBoolean(context, "adpopcorn_sdk_flag", "allScreenOrientation", false);

		final Configuration config = activity.getResources().getConfiguration();

		AdPopcornLogger.log(context, "AP_OFFER", "isSupportAllScreenOrientation : " + isSupportAllScreenOrientation + ", config.orientation : " + config.orientation, 3);
		if (!isSupportAllScreenOrientation) {

			switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:

				// portrait_sensor defaults to false and landscape_sensor defaults to true, so
				// without stored flags portrait is locked strictly while landscape may still flip
				// between its two sides.
				boolean portraitSensor = SdkManager.getInstance().getBoolean(context, "adpopcorn_sdk_flag", "portrait_sensor", false);

				if (portraitSensor) {

					// The sensor-based portrait and landscape constants exist from API 9; earlier
					// versions get the fixed orientation instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

				} else {

					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				}

				return false;

			case Configuration.ORIENTATION_LANDSCAPE:

				boolean landscapeOrientation = SdkManager.getInstance().getBoolean(context, "adpopcorn_sdk_flag", "landscape_sensor", true);

				
				if (landscapeOrientation) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}

				return true;

			}

		} else {

			switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return false;

			case Configuration.ORIENTATION_LANDSCAPE:
				return true;

			}

		}

		// Orientations other than portrait or landscape, such as undefined, fall through to this
		// portrait answer.
		return false;

	}

	/**
	 * Opens the url in a page dialog sized from the host activity's display metrics and matching
	 * its orientation and theme. Any error is printed and no dialog is shown.
	 */
	public void showAdPopcornPage(Activity hostActivity, String url) {

		try {
			
			DensityUtil.init(hostActivity);
			
			double scaledDensity = DensityUtil.getScaledDensity();
			
			double width = DensityUtil.getDisplayWidth();
			
			Strings string = Strings.getInstance(hostActivity);
			string.load();

			int theme = PopupDialogs.getDialogTheme(hostActivity);

			// Full screen is inferred by comparing the theme id with the platform's translucent
			// full-screen theme; any other theme counts as windowed.
			boolean is_full_screen = theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

			final Configuration config = hostActivity.getResources().getConfiguration();

			boolean is_landscape = config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE;

			AdPopcornPageDialog dialog = new AdPopcornPageDialog(hostActivity,
					theme, is_landscape, string, scaledDensity, width, is_full_screen, url);
			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adopts the activity as context and handles three cases. With every needed permission
	 * granted, it only checks, on API 26 and later, for a Google account and offers to add one. On
	 * API 23 and later with a permission missing, it asks the system once and afterwards points
	 * the user to the app's settings. Before API 23 permissions cannot be requested at runtime, so
	 * it shows an explanation with only a cancel button.
	 */
	public void showPermissionDialog(Activity activity) {

		this.context = activity;
		this.activity = activity;
				
		stringResources = Strings.getInstance(this.context);
		stringResources.load();

		DensityUtil.init(activity);
		
		boolean is_landscape = false;

		if (this.activity != null) {
			final Configuration config = this.activity.getResources()
					.getConfiguration();
			is_landscape = config != null
					&& config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		}

		if (hasAccountPermission() && hasStoragePermission() && hasPhoneStatePermission()) {

			if (rewardDialog != null && rewardDialog.isShowing()) {
				rewardDialog.dismiss();
			}

			// From API 26 holding GET_ACCOUNTS no longer reveals accounts on its own, so an empty
			// list leads to the account chooser, whose result the host receives under
			// accountRequestCode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				android.accounts.AccountManager accountManager = android.accounts.AccountManager
						.get(this.context);
				Account[] googleAccounts = accountManager
						.getAccountsByType("com.google");

				if (googleAccounts == null || googleAccounts.length == 0) {

					dismissRewardDialog();
					// ask the user to add a Google account
					String title = stringResources.addAccountTitle;
					String description = stringResources.addAccountMessage;
					String bt_cancel = stringResources.cancel;
					String bt_ok = stringResources.addAccount;

					rewardDialog = new PopupDialogs.ConfirmDialog(
							this.context, PopupDialogs.getDialogTheme(activity),
							title, description, -1, bt_cancel,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismissRewardDialog();
								}
							}, bt_ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									dismissRewardDialog();

									Intent intent = android.accounts.AccountManager
											.newChooseAccountIntent(
													null,
													null,
													new String[] { "com.google" },
													null, null, null, null);

									AdPopcornCore.this.activity.startActivityForResult(intent,
											accountRequestCode);

								}

							}, is_landscape);

					rewardDialog.setCancelable(false);
					rewardDialog.show();
				}

			}

		} else {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					SdkManager sdkManager = SdkManager.getInstance();

					// The persisted asked_get_account_permission flag makes the system prompt
					// appear only once while it stays stored; later calls, including after a
					// denial, show the settings dialog instead.
					boolean asked = sdkManager.getBoolean(this.context, "adpopcorn_parameter", "asked_get_account_permission", false);

					if (!asked) {

						sdkManager.putBoolean(this.context, "adpopcorn_parameter", "asked_get_account_permission", true);
						
						// READ_PHONE_STATE is asked for only when usesPhoneState is on, matching
						// what hasPhoneStatePermission checks.
						if(usesPhoneState()){

							activity.requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS,
										Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE }, permissionRequestCode);

						} else {
							
							activity.requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS,
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								
						}
						
					} else {

						dismissRewardDialog();

						String title = stringResources.permissionTitle;
						String description = stringResources.permissionSettingsMessage;
						String bt_cancel = stringResources.cancel;
						String bt_ok = stringResources.settings;

						rewardDialog = new PopupDialogs.ConfirmDialog(
								activity, PopupDialogs.getDialogTheme(activity),
								title, description, -1, bt_cancel,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dismissRewardDialog();
									}
								}, bt_ok, new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										dismissRewardDialog();

										try {

											// The app details screen is opened as a new task from
											// this.context; if no activity handles it, or anything
											// else fails, the help page opens instead.
											Intent intent = new Intent(appSettingsAction, Uri.parse("package:" + context.getPackageName()));
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(intent);

										} catch (ActivityNotFoundException e) {

											openUrl("https://help.example/faq.html?v=1");

										} catch (Exception e) {

											openUrl("https://help.example/faq.html?v=1");

										}

									}
								}, is_landscape);

						rewardDialog.setCancelable(false);
						rewardDialog.show();

					}

				} else {

					dismissRewardDialog();

					String title = stringResources.permissionTitle;
					String description = stringResources.permissionMessage;
					String bt_cancel = stringResources.cancel;

					// This overload takes no confirm button or listener, so the dialog can only be
					// dismissed.
					rewardDialog = new PopupDialogs.ConfirmDialog(
							activity, PopupDialogs.getDialogTheme(activity),
							title, description, -1, bt_cancel,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismissRewardDialog();
								}
							}, is_landscape, false);

					rewardDialog.setCancelable(false);
					rewardDialog.show();

				}

			} catch (Exception e) {
			}

		}

	}
	
	/**
	 * Meant for the host's permission callback: the request counts as granted unless GET_ACCOUNTS,
	 * WRITE_EXTERNAL_STORAGE or, when phone state is used, READ_PHONE_STATE came back denied,
	 * stopping at the first denial. requestCode is not checked. On API 26 and later a grant with
	 * no Google account opens the account chooser through the activity stored by
	 * showPermissionDialog or showPopupAd; with none stored the exception is printed.
	 */
	public void handlePermissionResult(Context context, int requestCode, String permissions[], int[] grantResults) {

		try {
			
			AdPopcornLogger.print(context, logTag, "onRequestPermissionsResult", 3);

			boolean granted = true;

			// Results are matched by index, so permissions and grantResults must be the parallel
			// arrays the platform delivers; permissions outside the three listed are ignored.
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)
						|| permissions[i]
								.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					AdPopcornLogger.print(context, logTag, "onRequestPermissionsResult >> " + permissions[i] + " : " + grantResults[i], 3);
					
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						granted = false;
						break;
					}

				}
				
				if (usesPhoneState() && permissions[i]
											.equals(Manifest.permission.READ_PHONE_STATE)) {

					AdPopcornLogger.print(context, logTag, "onRequestPermissionsResult >> " + permissions[i] + " : " + grantResults[i], 3);
					
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						granted = false;
						break;
					}

				}				

			}

			if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				android.accounts.AccountManager accountManager = android.accounts.AccountManager
						.get(context);
				Account[] googleAccounts = accountManager
						.getAccountsByType("com.google");

				if (googleAccounts != null && googleAccounts.length != 0) {
				} else {

					dismissRewardDialog();

					Intent intent = android.accounts.AccountManager
							.newChooseAccountIntent(null, null,
									new String[] { "com.google" }, null, null,
									null, null);
					this.activity.startActivityForResult(intent,
							accountRequestCode);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Forwards a video close to the listener given to the latest showVideoAd; without one nothing
	 * happens.
	 */
	public void notifyVideoAdClosed(){
		
		if (showVideoAdListener != null) {
			showVideoAdListener.OnVideoAdClose();
		}
		
	}
	
	public void notifyOfferWallClosed() {

		if (eventListener != null) {

			AdPopcornLogger.log(context, "AP_OFFER", "called onClosedOfferWallPage", 3);
			
			eventListener.OnClosedOfferWallPage();

		}

	}

	/**
	 * Enforces that client reward mode has a listener: when igaworks_reward_server_type is client
	 * and no client reward listener is set, it logs, alerts and throws a RuntimeException to stop
	 * the caller. NameNotFoundException from the package lookup passes to the caller.
	 */
	public void checkClientRewardSetting(Context context) throws PackageManager.NameNotFoundException {

		ApplicationInfo ai = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

		String rewardType = "";
		if (ai.metaData.containsKey("igaworks_reward_server_type")) {
			rewardType = (String) ai.metaData.get("igaworks_reward_server_type");
		}

		Boolean isClientReward;
		if (rewardType != null && rewardType.equals("client")) {
			isClientReward = true;
		} else {
			isClientReward = false;
		}

		// hasRewardListener is checked on the instance from getInstance, which is not necessarily
		// this object.
		if (isClientReward != null && isClientReward && !getInstance(context).hasRewardListener()) {

			AdPopcornLogger.logStackTrace(context, "Environment setting fail", new Throwable().getStackTrace(),
					"you should set IAdPOPcornRewardItemCallbackListener. Because 'igaworks_reward_server_type' property is set 'client' in your 'AndroidManifest.xml'",
					0);
			AdPopcornLogger.alert("you should set IAdPOPcornRewardItemCallbackListener. Because 'igaworks_reward_server_type' property is set 'client' in your 'AndroidManifest.xml'",
					context);
			throw new RuntimeException("you should set IAdPOPcornRewardItemCallbackListener. Because 'igaworks_reward_server_type' property is set 'client' in your 'AndroidManifest.xml'");

		}

	}

	/**
	 * Runs only in client reward mode with a listener set. A cached advertising ID is used at
	 * once; otherwise a background thread asks DeviceIDManger for it and sends from the callback,
	 * and a null result sends nothing. The answer arrives under code 15.
	 */
	public void requestPendingRewards() {

		try {

			if (this.clientRewardEnabled && hasRewardListener()) {

				if (this.config.hasAdid()) {

					String adid = this.config.getAdid();
					sendPendingRewardRequest(adid);
					
				} else {

					// The advertising ID lookup is started off the calling thread;
					// sendPendingRewardRequest then runs on whichever thread invokes the callback.
					new Thread(new Runnable() {

						@Override
						public void run() {

							DeviceIDManger
									.getInstance(context)
									.getAndroidADID(
											context,
											new AdvertisingIdClient.ADIDCallbackListener() {

												@Override
												public void onResult(
														final AdvertisingIdClient.AdInfo adid_info) {

													if (adid_info != null) {

														sendPendingRewardRequest(adid_info.getId());

													}

												}

											});

						}

					}).start();

				}

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Reports that the app granted the reward identified by value, sent as the product id together
	 * with user key, app id and product name from rewardStore, so a pending-reward response must
	 * have been parsed first. The advertising ID is resolved as in requestPendingRewards, and the
	 * answer arrives under code 16.
	 */
	public void didGiveRewardItem(final String value) {
		
		AdPopcornLogger.print(context, clientRewardLogTag, "didGiveRewardItem", 3);

		try {

			if (this.config.hasAdid()) {

				sendCompleteRewardRequest(value, this.config.getAdid());

			} else {

				new Thread(new Runnable() {

					@Override
					public void run() {

						DeviceIDManger
								.getInstance(context)
								.getAndroidADID(
										context,
										new AdvertisingIdClient.ADIDCallbackListener() {

											@Override
											public void onResult(
													final AdvertisingIdClient.AdInfo adid_info) {

												if (adid_info != null) {

													sendCompleteRewardRequest(
															value,
															adid_info.getId());

												}

											}

										});

					}

				}).start();

			}

		} catch (Exception e) {
			AdPopcornLogger.print(context, clientRewardLogTag, "didGiveRewardItem Exception - \n " + e.getMessage(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * Same flow as didGiveRewardItem except the caller supplies the product name, so only user key
	 * and app id come from rewardStore.
	 */
	public void didGiveRewardItemForUnity(final String productName, final String productId) {

		AdPopcornLogger.print(context, clientRewardLogTag, "didGiveRewardItemForUnity", 3);

		try {

			if (this.config.hasAdid()) {

				sendClientRewardRequest(productName, productId, this.config.getAdid());

			} else {

				new Thread(new Runnable() {

					@Override
					public void run() {

						DeviceIDManger
								.getInstance(context)
								.getAndroidADID(
										context,
										new AdvertisingIdClient.ADIDCallbackListener() {

											@Override
											public void onResult(
													final AdvertisingIdClient.AdInfo adid_info) {

												if (adid_info != null) {

													sendClientRewardRequest(
															productName,
															productId,
															adid_info.getId());

												}

											}

										});

					}

				}).start();

			}

		} catch (Exception e) {
			AdPopcornLogger.print(context, clientRewardLogTag, "didGiveRewardItemForUnity Exception - \n " + e.getMessage(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * Remembers the listener and asks for the offer wall summary under code 21;
	 * handleEarnableRewardResponse reports the total count and reward to it. A second call
	 * replaces the listener, so an earlier request's answer goes to the newer one.
	 */
	public void requestRewardInfo(IAPRewardInfoCallbackListener event) {

		this.rewardInfoListener = event;

		if (apiClient == null) {
			apiClient = new NetworkController(context);
		}
		if(useStaging){
			apiClient
			.requestOfferAction(21,
					"https://api-staging.example/ap/v3/sdk/media/MediaService.svc/offerwallsummary", this);

		}else{
			apiClient.requestOfferAction(21,
					"https://api.example/ap/v3/sdk/media/MediaService.svc/offerwallsummary", this);
		}
		

	}

	public boolean hasRewardListener() {

		return clientRewardListener != null;

	}

	/**
	 * Both callbacks only forward to the listener set by setClientRewardListener and drop the
	 * result when none is set.
	 */
	@Override
	public void onDidGiveRewardItemResult(boolean result, String message,
			int rewardServerRespState, String rewardName) {

		if (this.clientRewardListener != null) {
			this.clientRewardListener.onDidGiveRewardItemResult(result,
					message, rewardServerRespState, rewardName);
		}

	}

	@Override
	public void onGetRewardInfo(boolean result, String message,
			APClientRewardItem[] rewardItem) {

		if (this.clientRewardListener != null) {
			this.clientRewardListener.onGetRewardInfo(result, message,
					rewardItem);
		}

	}

	/**
	 * Needs popupIndex to point into popupAdList; a bad index or null list is swallowed. It picks
	 * the image URL by the stored activity's orientation, and portrait when no activity is stored
	 * yet.
	 */
	private void displayPopupAd() {

		try {

			boolean is_landscape = false;

			if (this.activity != null) {
				final Configuration config = this.activity.getResources()
						.getConfiguration();
				is_landscape = config != null
						&& config.orientation == Configuration.ORIENTATION_LANDSCAPE;
			}

			// prefetch the image of the current popup ad for the screen orientation
			if (is_landscape) {
				ImageDownloader
						.download(this.context,
								((AdItem) this.popupAdList.get(this.popupIndex))
										.getLandscapeImageUrl(), 0, 0);
			} else {
				ImageDownloader
						.download(this.context,
								((AdItem) this.popupAdList.get(this.popupIndex))
										.getPortraitImageUrl(), 0, 0);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Shows the ad at popupIndex and arms a dismiss listener that steps through the list. Example
	 * with two loaded ads: dismissing the first moves the index to 1 and reports load success;
	 * dismissing the second resets it to -1 and reports 5005, so the next show fails with 5003
	 * until loadPopupAd runs again. OnPopupAdClose follows every dismiss, including ones that
	 * throw.
	 */
	public void showPopupAd(Activity activity) {

		try {
			DensityUtil.init(activity);

			if (this.popupIndex == -1 && this.popupAdListener != null) {

				APPopupAdError error = new APPopupAdError(
						5003,
						"No Popup Ad Loaded");
				this.popupAdListener.OnShowPopupAdFailure(error);

			} else {

				this.context = activity;
				this.activity = activity;

				if (this.popupAdList != null && this.popupAdList.size() > 0) {

					AdItem adItem = (AdItem) this.popupAdList
							.get(this.popupIndex);

					if (adItem != null) {

						boolean is_landscape = false;

						if (this.activity != null) {
							final Configuration config = this.activity
									.getResources().getConfiguration();
							is_landscape = config != null
									&& config.orientation == Configuration.ORIENTATION_LANDSCAPE;
						}

						PopupAdDialog popup = new PopupAdDialog(
								this.activity, PopupDialogs.getDialogTheme(this.context), is_landscape,
								adItem);
						popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(final DialogInterface dialog) {

								try {

									// popupIndex and popupAdList are read as they stand at dismiss
									// time, so a loadPopupAd made while the dialog was open
									// changes what this dismiss steps through.
									if (popupIndex >= popupAdList.size() - 1) {

										popupIndex = -1;

										if (popupAdListener != null) {

											APPopupAdError error = new APPopupAdError(
													5005,
													"All loaded popup ad shown");
											popupAdListener
													.OnLoadPopupAdFailure(error);

										}

									} else {

										popupIndex++;

										if (popupAdListener != null) {
											popupAdListener.OnLoadPopupAdSuccess();
										}

										displayPopupAd();

									}

								} catch (Exception e) {
								} finally {

									if (popupAdListener != null) {
										popupAdListener.OnPopupAdClose();
									}

								}

							}
						});

						popup.show();

						// The impression is posted immediately through collectAction, carrying the
						// campaign key as additional data.
						collectAction("impression_popup_ad", adItem.getCampaignKey());

						if (this.popupAdListener != null) {
							this.popupAdListener.OnShowPopupAdSuccess();
						}

					}

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
			if (this.popupAdListener != null) {

				APPopupAdError error = new APPopupAdError(
						9999,
						"Unknwon excepton");
				this.popupAdListener.OnShowPopupAdFailure(error);

			}

		}

	}

	/**
	 * Clears any previous popup list and, when permissions allow, requests a new one under code 22
	 * and posts a load_popup_ad action. On API 26 and later a missing Google account fails the
	 * load with 5010 only when a listener is given; with a null listener the request is still
	 * sent. popupIndex changes only when the response arrives.
	 */
	public void loadPopupAd(Context context, IAPPopupAdEventListener event) {

		try {

			this.context = context;
			this.popupAdListener = event;

			if (this.popupAdList != null) {
				this.popupAdList.clear();
			}

			if (hasAccountPermission() && hasStoragePermission() && hasPhoneStatePermission()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					android.accounts.AccountManager accountManager = android.accounts.AccountManager
							.get(context);
					Account[] googleAccounts = accountManager
							.getAccountsByType("com.google");

					if ((googleAccounts == null || googleAccounts.length == 0) && event != null) {

						event.OnLoadPopupAdFailure(new APPopupAdError(
								5010,
								"Missing required permissions"));

						return;

					}

				}

				if (apiClient == null) {
					apiClient = new NetworkController(context);
				}
				apiClient.requestOfferAction(22, useStaging ? "https://api-staging.example/ap/v3/sdk/media/mediaservice.svc/popup" :
						"https://api.example/ap/v3/sdk/media/mediaservice.svc/popup", this);

				
				collectAction("load_popup_ad", "");

			} else {
				
				if (event != null) {
					event.OnLoadPopupAdFailure(new APPopupAdError(
							5010,
							"Missing required permissions"));
				}

			}

		} catch (Exception e) {

			if (event != null) {
				event.OnLoadPopupAdFailure(new APPopupAdError(
						9999,
						"Unknwon excepton"));
			}

		}

	}

	/**
	 * Resets the show position to 0 and, with permissions in place, records load_video_ad and
	 * requests the list under code 17. Without permissions the listener gets 5010; an exception is
	 * only printed and no listener is called.
	 */
	public void loadVideoAd(Context context, IAPLoadVideoAdEventListener event) {

		try {

			this.context = context;
			this.loadVideoAdListener = event;
			this.videoIndex = 0;

			if (hasAccountPermission() && hasStoragePermission() && hasPhoneStatePermission()) {

				trackEvent("load_video_ad", "");

				String api_host;

				if(useStaging)
				{
					api_host = "https://api-staging.example/ap/v3/sdk/video/videoservice.svc/videolist";
				}
				else
				{
					api_host = "https://api.example/ap/v3/sdk/video/videoservice.svc/videolist";
				}
				

				if (apiClient == null) {
					apiClient = new NetworkController(context);
				}

				apiClient.requestOfferAction(17,
						api_host, this);

				
			} else {
				if (event != null) {
					event.OnLoadVideoAdFailure(new APVideoError(
							5010,
							"Missing required permissions"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the video at videoIndex. An item carrying an auth value first joins the campaign under
	 * code 18 behind a progress dialog, and handleVideoShowResponse plays it with the refreshed
	 * fields; an item without one plays at once. With an empty or missing list nothing happens and
	 * no listener is called.
	 */
	public void showVideoAd(Context context, IAPShowVideoAdEventListener event) {

		try {

			if (this.videoIndex == -1 && this.loadVideoAdListener != null) {

				APVideoError error = new APVideoError(
						5003,
						"No Popup Ad Loaded");
				this.loadVideoAdListener.OnLoadVideoAdFailure(error);

			} else {

				this.context = context;
				this.showVideoAdListener = event;

				this.stringResources = Strings.getInstance(context);
				this.stringResources.load();

				if (this.videoAdList != null && this.videoAdList.size() > 0) {

					VideoAdItem item = (VideoAdItem) this.videoAdList
							.get(this.videoIndex);

					if (item != null && item.getAuth() != null
							&& item.getAuth().length() > 0) {

						// showProgress casts the context to Activity; with another context no
						// dialog appears but the join request still goes out.
						showProgress();

						if (this.apiClient == null) {
							this.apiClient = new NetworkController(this.context);
						}

						JSONObject paramObject = new JSONObject();
						paramObject.put("auth", item.getAuth());
						// The network type is read now rather than from config, so each join
						// reports the current connection.
						paramObject.put("network", NetworkUtil.getNetworkType(context));

						if(useStaging)
						{
							apiClient.postJson(
									18,
									"https://api-staging.example/ap/v3/sdk/video/videoservice.svc/joinvideocampaign",
									paramObject, this);
						}
						else
						{
							apiClient.postJson(
									18,
									"https://api.example/ap/v3/sdk/video/videoservice.svc/joinvideocampaign",
									paramObject, this);
						}
						

					} else {
						playVideoAd(context, item);
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			dismissProgress();
			if (event != null) {
				event.OnShowVideoAdFailure(new APVideoError(
						9999,
						"Unknwon excepton"));
			}
		}

	}

	/**
	 * A timeout is only logged and an empty body does nothing, so the listener hears nothing in
	 * those cases. Result=true resets the index to 0, stores the parsed list and prefetches its
	 * first image; Result=false sets the index to -1 and passes the server's code and message on.
	 * A parsing exception sets -1 and reports 9999.
	 */
	private void handlePopupLoadResponse(JoinResponse responseCallback) {

		try {
			
			if (responseCallback != null && responseCallback.isTimeout()) {

				AdPopcornLogger.print(context, logTag, "callbackLoadPopupAd timeout", 3);

			} else {

				if (responseCallback != null
						&& responseCallback.getResponseString().length() > 0) {

					AdPopcornLogger
							.print(context, logTag, "callbackLoadPopupAd return string = "
									+ responseCallback.getResponseString(),	3);

					boolean result = false;
					int code = 0;
					String msg = "";

					final JSONObject resp_obj = new JSONObject(
							responseCallback.getResponseString());

					// result
					if (resp_obj.has("Result")) {
						result = resp_obj.getBoolean("Result");
					}

					// result code
					if (resp_obj.has("ResultCode")) {
						code = resp_obj.getInt("ResultCode");
					}

					// result message
					if (resp_obj.has("ResultMsg")) {
						msg = resp_obj.getString("ResultMsg");
					}

					if (result) {

						AdPopcornLogger
								.print(context, logTag, "callbackLoadPopupAd success", 3);

						// With an empty parsed list the index stays 0, and showPopupAd's size
						// check then shows nothing.
						this.popupIndex = 0;

						this.popupAdList = PopupAdParser.parse(context,
								responseCallback.getResponseString());

						if (this.popupAdList != null
								&& this.popupAdList.size() > 0) {

							if (this.popupAdListener != null) {
								this.popupAdListener.OnLoadPopupAdSuccess();
							}

							this.displayPopupAd();

						} else {
							
							AdPopcornLogger
							.print(context, logTag, "callbackLoadPopupAd success, but no Ad", 3);

							APPopupAdError error = new APPopupAdError(
									1000,
									"Can not find available campaign");
							this.popupAdListener.OnLoadPopupAdFailure(error);

						}

					} else {

						this.popupIndex = -1;

						if (this.popupAdListener != null) {

							APPopupAdError error = new APPopupAdError(code,
									msg);
							this.popupAdListener.OnLoadPopupAdFailure(error);

						}

					}

				}

			}

		} catch (Exception e) {

			this.popupIndex = -1;

			if (this.popupAdListener != null) {

				APPopupAdError error = new APPopupAdError(
						9999,
						"Unknwon excepton");
				this.popupAdListener.OnLoadPopupAdFailure(error);

			}

		}

	}

	/**
	 * The progress dialog is dismissed first, whatever the outcome. A malformed body leaves
	 * done=false and reports code 0 with an empty message.
	 */
	private void handleVideoListResponse(JoinResponse responseCallback) {

		try {

			dismissProgress();

			if (responseCallback != null && responseCallback.isTimeout()) {

				// A timeout shows a network-error toast but calls no listener, so the caller hears
				// neither success nor failure.
				Toast.makeText(this.context, this.stringResources.networkError, Toast.LENGTH_LONG)
						.show();

			} else {

				if (responseCallback != null
						&& responseCallback.getResponseString().length() > 0) {

					AdPopcornLogger
							.print(this.context, videoLogTag, "callbackLoadVideoAd httpString : "
									+ responseCallback.getResponseString(), 3);

					boolean done = false;
					int code = 0;
					String msg = "";

					try {

						final JSONObject resp_obj = new JSONObject(
								responseCallback.getResponseString());

						// result
						if (resp_obj.has("Result")) {
							done = resp_obj.getBoolean("Result");
						}

						// result code
						if (resp_obj.has("ResultCode")) {
							code = resp_obj.getInt("ResultCode");
						}

						// result message
						if (resp_obj.has("ResultMsg")) {
							msg = resp_obj.getString("ResultMsg");
						}

					} catch (Exception e) {

					}

					// Result=true with an empty or unparsable list still reports failure, carrying
					// the server's code and message, which may be 0 and empty.
					if (done) {

						this.videoAdList = VideoListParser.parse(responseCallback
								.getResponseString());

						if (this.videoAdList != null
								&& this.videoAdList.size() > 0) {

							if (this.loadVideoAdListener != null) {
								this.loadVideoAdListener.OnLoadVideoAdSuccess();
							}

						} else {

							if (this.loadVideoAdListener != null) {

								APVideoError error = new APVideoError(code,
										msg);
								this.loadVideoAdListener
										.OnLoadVideoAdFailure(error);

							}

						}

					} else {

						if (this.loadVideoAdListener != null) {

							APVideoError error = new APVideoError(code, msg);
							this.loadVideoAdListener.OnLoadVideoAdFailure(error);

						}

					}

				}

			}

		} catch (Exception e) {

			if (this.loadVideoAdListener != null) {

				APVideoError error = new APVideoError(
						9999,
						"Unknwon excepton");
				this.loadVideoAdListener.OnLoadVideoAdFailure(error);

			}

		}

	}

	/**
	 * Answers the join request sent by showVideoAd. Result=true copies each non-empty field from
	 * the response into the current item, plays it and returns, leaving index handling to
	 * playVideoAd. Every other outcome, a timeout included, ends at the index step after the
	 * catch, which advances the index or wraps it to 0 with 5005.
	 */
	private void handleVideoShowResponse(JoinResponse responseCallback) {

		try {
			
			dismissProgress();

			if (responseCallback != null && responseCallback.isTimeout()) {

				Toast.makeText(this.context, this.stringResources.networkError, Toast.LENGTH_LONG)
						.show();

			} else {

				if (responseCallback != null
						&& responseCallback.getResponseString().length() > 0) {

					AdPopcornLogger.print(this.context, videoLogTag, "return string = " + responseCallback.getResponseString(), 3);

					boolean done = false;
					int code = 0;
					String redirect_url = "";
					String auth = "";
					String videoImpressionURL = "";
					String moreClickReportUrl = "";

					try {

						final JSONObject resp_obj = new JSONObject(
								responseCallback.getResponseString());

						// result
						if (resp_obj.has("Result")
								&& !resp_obj.isNull("Result")) {
							done = resp_obj.getBoolean("Result");
						}

						// redirect url
						if (resp_obj.has("RedirectURL")
								&& !resp_obj.isNull("RedirectURL")) {
							redirect_url = resp_obj.getString("RedirectURL");
						}

						// auth info
						if (resp_obj.has("Auth") && !resp_obj.isNull("Auth")) {
							auth = resp_obj.getString("Auth");
						}

						// result code
						if (resp_obj.has("ResultCode")
								&& !resp_obj.isNull("ResultCode")) {
							code = resp_obj.getInt("ResultCode");
						}

						// videoImpressionURL
						if (resp_obj.has("VideoImpressionURL")
								&& !resp_obj.isNull("VideoImpressionURL")) {
							videoImpressionURL = resp_obj.getString(
									"VideoImpressionURL");
						}

						// moreClickReportURL
						if (resp_obj.has("MoreClickReportURL")
								&& !resp_obj.isNull("MoreClickReportURL")) {
							moreClickReportUrl = resp_obj.getString(
									"MoreClickReportURL");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					if (done) {

						final VideoAdItem item = (VideoAdItem) this.videoAdList
								.get(this.videoIndex);

						if (redirect_url != null && redirect_url.length() > 0) {
							item.setRedirectUrl(redirect_url);
						}
						if (auth != null && auth.length() > 0) {
							item.setAuth(auth);
						}
						if (videoImpressionURL != null && videoImpressionURL.length() > 0) {
							item.setVideoImpressionUrl(videoImpressionURL);
						}
						if (moreClickReportUrl != null && moreClickReportUrl.length() > 0) {
							item.setMoreClickReportUrl(moreClickReportUrl);
						}

						playVideoAd(context, item);
						return;

					} else {

						Toast.makeText(this.context, this.stringResources.networkError,
								Toast.LENGTH_LONG).show();

						if (this.showVideoAdListener != null) {

							// Server codes 980 and 999 are both reported as 999, 2000 is passed
							// through, and every other code becomes 9999.
							if (code == 980 || code == 999) {

								APVideoError error = new APVideoError(
										999,
										"Terminated or invalid campaign");
								this.showVideoAdListener
										.OnShowVideoAdFailure(error);

							} else if (code == 2000) {

								APVideoError error = new APVideoError(
										2000,
										"Already completed campaign");
								this.showVideoAdListener
										.OnShowVideoAdFailure(error);

							} else {

								APVideoError error = new APVideoError(
										9999,
										"Unknwon excepton");
								this.showVideoAdListener
										.OnShowVideoAdFailure(error);

							}

						}

					}

				} else {

					Toast.makeText(this.context, this.stringResources.networkError, Toast.LENGTH_LONG)
							.show();

					if (this.showVideoAdListener != null) {

						APVideoError error = new APVideoError(
								9999,
								"Unknwon excepton");
						this.showVideoAdListener.OnShowVideoAdFailure(error);

					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, this.stringResources.networkError, Toast.LENGTH_LONG).show();

			if (this.showVideoAdListener != null) {

				APVideoError error = new APVideoError(
						9999,
						"Unknwon excepton");
				this.showVideoAdListener.OnShowVideoAdFailure(error);

			}

		}

		// Example with three videos: a failed show at index 2 resets the index to 0 and reports
		// 5005, while one at index 0 moves to 1 and reports load success. Unlike playVideoAd, this
		// path wraps to 0 rather than -1, so showVideoAd can start over without a new load.
		if (this.videoIndex >= this.videoAdList.size() - 1) {

			this.videoIndex = 0;

			if (this.loadVideoAdListener != null) {

				APVideoError error = new APVideoError(
						5005,
						"All loaded video shown");
				this.loadVideoAdListener.OnLoadVideoAdFailure(error);

			}

		} else {

			this.videoIndex++;

			if (this.loadVideoAdListener != null) {
				this.loadVideoAdListener.OnLoadVideoAdSuccess();
			}

		}

	}

	/**
	 * Starts the video activity, reports show success and then advances videoIndex. Example with
	 * two videos: playing index 0 moves to 1 and reports load success; playing index 1 sets -1 and
	 * reports 5005, so showVideoAd then reports 5003 until loadVideoAd runs. Finally records
	 * show_video_ad with the campaign key.
	 */
	private void playVideoAd(Context context, VideoAdItem item) {

		try {

			startVideoActivity(item.getCampaignKey(), item.getAuth(), item.getAverageRating(), item.getLandscapeImageUrl(),
					item.getClickAction(), item.getDescription(), item.getIconImageUrl(), item.getCampaignName(), item.getDownloadCount(),
					item.getRedirectUrl(), item.getVideoUrl(), item.getAdType(), item.isAutoRedirect(), item.getRewardName(), item.getSkipAllowSeconds(), item.getVideoImpressionUrl(), item.getMoreClickReportUrl(), 
					item.getPartiTypeCode(), item.getCampaignCondition());

			if (this.showVideoAdListener != null) {
				this.showVideoAdListener.OnShowVideoAdSuccess();
			}

			if (this.videoIndex >= this.videoAdList.size() - 1) {

				this.videoIndex = -1;

				if (this.loadVideoAdListener != null) {

					APVideoError error = new APVideoError(
							5005,
							"All loaded video shown");
					this.loadVideoAdListener.OnLoadVideoAdFailure(error);

				}

			} else {

				this.videoIndex++;

				if (this.loadVideoAdListener != null) {
					this.loadVideoAdListener.OnLoadVideoAdSuccess();
				}

			}

			if (item != null) {
				trackEvent("show_video_ad", item.getCampaignKey());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Packs the campaign into Intent extras under fixed string keys, with the auth value under
	 * ptid and fromVideoAPI always true. FLAG_ACTIVITY_NEW_TASK lets the activity start from a
	 * context that is not an Activity. A launch failure is swallowed, and playVideoAd still
	 * reports success and advances the index.
	 */
	private void startVideoActivity(String cKey, String auth, double star,
			String bigImgUrl, String clickAction, String desc, String iconImgUrl,
			String title, String downCnts, String redirectUrl, String videoUrl,
			int adType, boolean autoRedirect, String rewardName, int skipTime, 
			String videoImpressionURL, String moreClickReportUrl, int partiTypeCode, String campaignCondition) {
		
		try {
		
			Intent intent = new Intent(context, ApVideoAdActivity.class)
			.putExtra("cKey", cKey).putExtra("ptid", auth)
			.putExtra("averageRating", star).putExtra("landscapeImageURL", bigImgUrl)
			.putExtra("clickAction", clickAction)
			.putExtra("campaignDescription", desc).putExtra("iconImageURL", iconImgUrl)
			.putExtra("campaignName", title).putExtra("numberOfDownloads", downCnts)
			.putExtra("redirectURL", redirectUrl)
			.putExtra("videoURL", videoUrl).putExtra("ADType", adType)
			.putExtra("AutoRedirect", autoRedirect)
			.putExtra("fromVideoAPI", true)
			.putExtra("rewardName", rewardName)
			.putExtra("skipAllowSeconds", skipTime)
			.putExtra("videoImpressionURL", videoImpressionURL)
			.putExtra("moreClickReportURL", moreClickReportUrl)
			.putExtra("PartiTypeCode", partiTypeCode)
			.putExtra("campaignCondition", campaignCondition);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
	
		
		} catch (Exception e) {}
		
	}

	/**
	 * Reports the earnable total to the listener from requestRewardInfo: a timeout, Result=false
	 * or any exception reports false, 0 and an empty string; Result=true reports TotalCount and
	 * TotalReward, each 0 or empty when absent. An empty body calls nothing.
	 */
	private void handleEarnableRewardResponse(JoinResponse responseCallback) {

		try {

			if (responseCallback != null && responseCallback.isTimeout()) {

				AdPopcornLogger
						.print(this.context, logTag, "callbackGetEarnableRewardInfo timeout", 3);

				if (this.rewardInfoListener != null) {
					this.rewardInfoListener.OnEarnableTotalRewardInfo(false, 0,
							"");
				}

			} else {

				if (responseCallback != null
						&& responseCallback.getResponseString().length() > 0) {

					String reward = "";
					int count = 0;
					boolean result = false;

					AdPopcornLogger
							.print(this.context, logTag, "callbackGetEarnableRewardInfo httpString : "
									+ responseCallback.getResponseString(), 3);

					try {
						final JSONObject resp_obj = new JSONObject(
								responseCallback.getResponseString());

						if (resp_obj.has("Result")) {
							result = resp_obj.getBoolean("Result");
						}

						if (resp_obj.has("TotalCount")) {
							count = resp_obj.getInt("TotalCount");
						}

						if (resp_obj.has("TotalReward")) {
							reward = resp_obj.getString("TotalReward");
						}

					} catch (Exception e) {
					}

					if (result) {

						if (this.rewardInfoListener != null) {
							this.rewardInfoListener.OnEarnableTotalRewardInfo(
									true, count, reward);
						}

					} else {

						if (this.rewardInfoListener != null) {
							this.rewardInfoListener.OnEarnableTotalRewardInfo(
									false, 0, "");
						}

					}

				}

			}

		} catch (Exception e) {

			if (this.rewardInfoListener != null) {
				this.rewardInfoListener.OnEarnableTotalRewardInfo(false, 0, "");
			}

		}

	}

	/**
	 * When the server returns Result=true, the uploaded actions leave the persisted queue. A
	 * timeout or failure keeps them for the next flush. An action posted on its own was never
	 * queued, and actions appended while the upload was in flight stay queued.
	 */
	private void handleCollectActionResponse(JoinResponse responseCallback) {

		try {

			// Dismisses any progress dialog that is open here, whichever request opened it.
			dismissProgress();

			if (responseCallback != null && responseCallback.isTimeout()) {

				AdPopcornLogger.print(context, logTag, "callbackCollectAdPopcornAction timeout", 3);

			} else {

				if (responseCallback != null
						&& responseCallback.getResponseString().length() > 0) {

					AdPopcornLogger.print(context, logTag, "callbackCollectAdPopcornAction return string = " + responseCallback.getResponseString(), 3);

					boolean result = false;

					try {

						final JSONObject resp_obj = new JSONObject(
								responseCallback.getResponseString());

						// result
						if (resp_obj.has("Result")) {
							result = resp_obj.getBoolean("Result");
						}

						if (result) {

							AdPopcornLogger.print(context, logTag, "callbackCollectAdPopcornAction success", 3);
							// The queue only grows at its end, so an upload of it is its start.
							String sent = responseCallback.getExtraData();
							String queued = SdkManager.getInstance().getString(context, "adpopcorn_action", "collected_action_list", "");
							// sent without its last character, the closing bracket, is tested as a
							// prefix so a queue that has since grown still matches. An
							// equal-length queue is cleared to the empty string, a longer one
							// keeps only what follows the uploaded part behind a new opening
							// bracket, and a queue that no longer starts with the upload is left
							// as it is.
							if (sent.length() > 0 && queued.startsWith(sent.substring(0, sent.length() - 1)))
								SdkManager.getInstance().putString(context, "adpopcorn_action",	"collected_action_list",
										queued.length() > sent.length() ? "[" + queued.substring(sent.length()) : "");
						}

					} catch (Exception e) {
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses the pending list, which also refreshes rewardStore, then forwards a non-empty list
	 * with the stored result and message through onGetRewardInfo. A null or empty list reaches no
	 * listener.
	 */
	public void handlePendingRewardResponse(JoinResponse responseCallback) {

		try {

			if (responseCallback != null && responseCallback.getResponseString() != null) {

				final List rewardItems = parseRewardItems(responseCallback
						.getResponseString());

				if (rewardItems == null) {
					AdPopcornLogger.print(context, clientRewardLogTag, "rewardItem null", 0);
				}

				if (rewardItems != null && rewardItems.size() > 0) {

					// rewardStore is read only after parseRewardItems filled it, so the result and
					// message belong to this response.
					APClientRewardItem[] rewards = (APClientRewardItem[]) rewardItems
							.toArray(new APClientRewardItem[0]);
					onGetRewardInfo(this.rewardStore.getResult(),
							this.rewardStore.getMessage(), rewards);

				}

			} else {
				AdPopcornLogger.print(context, clientRewardLogTag, "callbackGetPendingRewardItems response Null", 0);
			}

		} catch (Exception e) {
			AdPopcornLogger.print(context, clientRewardLogTag, "callbackGetPendingRewardItems = \n " + e.getMessage(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * Parses the completion response with RewardResult and forwards its result, reward name and
	 * server state, together with the response's extra data, through onDidGiveRewardItemResult. A
	 * null response or body calls nothing.
	 */
	public void handleRewardCompleted(JoinResponse responseCallback) {

		try {
			AdPopcornLogger.print(context, clientRewardLogTag, "callbackOnRewardCompleted", 3);
			if (responseCallback != null && responseCallback.getResponseString() != null) {

				final RewardResult rewardResult = new RewardResult(
						context, responseCallback.getResponseString());
				rewardResult.parse();
				
				boolean result = rewardResult.getResult();
				int rewardServerRespState = rewardResult.getRewardServerRespState();
				String rewardName = rewardResult.getRewardName();
				String message = responseCallback.getExtraData();
				
				AdPopcornLogger.print(context, clientRewardLogTag, "callback On Reward Completed " + result + "/" + rewardName + "/"  + rewardServerRespState + "/" + message, 3);
				onDidGiveRewardItemResult(result, rewardName,
						rewardServerRespState, message);
			}

		} catch (Exception e) {
			AdPopcornLogger.print(context, clientRewardLogTag, "callbackOnRewardCompleted Exception - \n" + e.getMessage(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * Builds the completion request from rewardStore's user key and app id plus the caller's
	 * product name and id, and posts it to the production host under code 16 with productId as the
	 * extra string.
	 */
	private void sendClientRewardRequest(String productName, String productId,
			String adid) {

		try {

			String userKey = this.rewardStore.getUserKey();
			String appId = this.rewardStore.getAppId();

			JSONObject reqObj = this.jsonBuilder.build(userKey, appId, productName,
					productId, adid);

			if (this.apiClient == null) {
				this.apiClient = new NetworkController(this.context);
			}

			this.apiClient.postJsonWithString(
					16,
					"https://api.example/ap/v3/sdk/media/MediaService.svc/clientcompletereward",
					reqObj, productId, this);	

		} catch (Exception e) {
			AdPopcornLogger.print(context, clientRewardLogTag, "sendCompleteClientRewardRequestForUnity Exception - \n " + e.getMessage(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * Like sendClientRewardRequest, but the product name also comes from rewardStore, so it is the
	 * one from the latest pending-reward response.
	 */
	private void sendCompleteRewardRequest(final String productId, String adid) {

		try {

			String userKey = this.rewardStore.getUserKey();
			String appId = this.rewardStore.getAppId();
			String productName = this.rewardStore.getProductName();

			JSONObject reqObj = this.jsonBuilder.build(userKey, appId, productName,
					productId, adid);
			if (this.apiClient == null) {
				this.apiClient = new NetworkController(this.context);
			}

			this.apiClient.postJsonWithString(
					16,
					"https://api.example/ap/v3/sdk/media/MediaService.svc/clientcompletereward",
					reqObj, productId, this);
			
		} catch (Exception e) {
			AdPopcornLogger.print(context, clientRewardLogTag, "sendCompleteClientRewardRequest Exception - \n " + e.getMessage(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * rewardHelper builds the body after its init with app key, hash key and usn; a null body
	 * sends nothing, and the request posts under code 15 with an empty extra string.
	 */
	private void sendPendingRewardRequest(String adid) {

		try {

			JSONObject reqObj = this.rewardHelper
					.buildPendingRequest(adid);
			AdPopcornLogger.print(context, clientRewardLogTag, "sendPendingClientRewardRequest", 3);

			if (reqObj != null) {

				if (this.apiClient == null) {
					this.apiClient = new NetworkController(this.context);
				}

				this.apiClient.postJsonWithString(
						15,
						"https://api.example/ap/v3/sdk/media/MediaService.svc/clientpendingreward",
						reqObj, "", this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the parsed items and, as a side effect, replaces all six rewardStore fields with
	 * this response's values, which later completion requests depend on. JSONException from the
	 * parser propagates to the caller.
	 */
	protected List parseRewardItems(String jsonString) throws JSONException {

		ClientRewardParser parser = new ClientRewardParser(this.context,
				jsonString);
		List list = parser.parseItems();

		this.rewardStore.setResult(parser.getResult());
		this.rewardStore.setUserKey(parser.getUserKey());
		this.rewardStore.setTotalCount(parser.getTotalCount());
		this.rewardStore.setAppId(parser.getAppId());
		this.rewardStore.setMessage(parser.getMessage());
		this.rewardStore.setProductName(parser.getProductName());

		return list;

	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	private void dismissProgress() {

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

	}

	/**
	 * Needs this.context to be an Activity; a finishing activity gets no dialog, and any failure,
	 * such as the cast, is swallowed.
	 */
	public void showProgress() {

		try {

			if (!((Activity) this.context).isFinishing()) {

				this.progressDialog = new PopupDialogs.LoadingDialog(
						this.context, PopupDialogs.getDialogTheme(this.context));
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Only a showing dialog is dismissed and forgotten; one that is not showing stays referenced.
	 */
	private void dismissRewardDialog() {

		if (this.rewardDialog != null && this.rewardDialog.isShowing()) {
			this.rewardDialog.dismiss();
			this.rewardDialog = null;
		}

	}

	/**
	 * True when GET_ACCOUNTS is granted or waived by bit 1 of the exception mask. Example: a mask
	 * of 9 gives 9 & 1 = 1, so the permission is waived. The mask is read through the shared
	 * instance, and an exception yields false.
	 */
	private boolean hasAccountPermission() {

		try {
			
			boolean isExceptionPermission = checkPermission(Manifest.permission.GET_ACCOUNTS);
			
			if (!isExceptionPermission) {

				int exceptionPermissionList = AdPopcornCore.getInstance(context).getExceptionPermissions();
				
				AdPopcornLogger.print(context, logTag, "exceptionPermissionList : " + exceptionPermissionList, 3);
				
				// bit 1 marks GET_ACCOUNTS as not required
				if ((exceptionPermissionList & 1) >= 1) {
					
					AdPopcornLogger.print(context, logTag, "ExceptionPermissionList has GET_ACCOUNT", 3);
					
					isExceptionPermission = true;
				}

			}

			return isExceptionPermission;

		} catch (Exception e) {
		}
		
		return false;		

	}

	/**
	 * Same rule as hasAccountPermission for WRITE_EXTERNAL_STORAGE, waived by bit 8: a mask of 9
	 * gives 9 & 8 = 8, while a mask of 1 gives 0 and leaves the grant to decide.
	 */
	private boolean hasStoragePermission() {

		try {
			
			boolean isExceptionPermission = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if (!isExceptionPermission) {

				int exceptionPermissionList = AdPopcornCore.getInstance(context).getExceptionPermissions();
				
				AdPopcornLogger.print(context, logTag, "exceptionPermissionList : " + exceptionPermissionList, 3);
				
				// bit 8 marks WRITE_EXTERNAL_STORAGE as not required
				if ((exceptionPermissionList & 8) >= 1) {
					
					AdPopcornLogger.print(context, logTag, "ExceptionPermissionList has WRITE_EXTERNAL_STORAGE", 3);
					
					isExceptionPermission = true;
				}

			}

			return isExceptionPermission;

		} catch (Exception e) {
		}
		
		return false;

	}
	
	/**
	 * Counts as granted when phone state is not used; otherwise the actual grant decides, and an
	 * exception yields false.
	 */
	private boolean hasPhoneStatePermission() {

		boolean isExceptionPermission = false;
			
		try {

			if(!usesPhoneState()){
				
				isExceptionPermission = true;
			
			} else {

				isExceptionPermission = checkPermission(Manifest.permission.READ_PHONE_STATE);

			}

		} catch (Exception e) {
		}
		
		return isExceptionPermission;

	}
		
	/**
	 * From API 23 asks the context for the runtime grant; before that the package manager reports
	 * the install-time grant for this package. Any failure, such as a null context, yields false.
	 */
	private boolean checkPermission(String permission) {

		boolean granted = false;

		try {
			
			int result;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				result = this.context.checkSelfPermission(permission);
				
			} else {				
				
				result = this.context.getPackageManager().checkPermission(permission, context.getPackageName());

			}

			if(result == PackageManager.PERMISSION_GRANTED)
			{	
				AdPopcornLogger.print(context, logTag, "checkPermission <" + permission + "> : GRANTED", 3);
				granted = true;
			}
			else
			{
				AdPopcornLogger.print(context, logTag, "checkPermission : <" + permission + "> : DENIED", 3);	
			}
			
		} catch (Exception e) {
		}

		return granted;

	}

	/**
	 * Opens the url in a viewing app from this.context; the intent carries no
	 * FLAG_ACTIVITY_NEW_TASK, and any failure to start it is swallowed.
	 */
	private void openUrl(String url) {

		try {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			this.context.startActivity(intent);

		} catch (Exception e) {
		}

	}

}
