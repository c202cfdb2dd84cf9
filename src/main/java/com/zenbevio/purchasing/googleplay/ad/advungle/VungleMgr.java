/*
 * Wraps Vungle rewarded video for one activity and forwards load, reward and failure events to the
 * Unity object "AdMobAndroidManager". InitVideo starts the SDK, and the first auto-cache callback
 * queues a load of every placement in VideoPlacementList. ShowVideo plays the first placement that
 * is ready and remembers it in showId, so the play callback can reload that placement afterwards.
 * CanPlay triggers a fresh load whenever no placement is ready. The reloads go through a
 * main-looper Handler, and errors whose exception code is 9 start SDK initialization again.
 */
package com.zenbevio.purchasing.googleplay.ad.advungle;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenbevio.purchasing.googleplay.ad.Logger;
import com.unity3d.player.UnityPlayer;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleMgr {

    private static VungleMgr Instance = null;

    private Activity mActivity = null;

    /**
     * Ensures the auto-cache callback queues the full placement load only once per instance,
     * because the flag is never reset.
     */
    private boolean isLoadRewarderVideo = false;

    private String vungleId = "YOUR_VUNGLE_APP_ID";

    /**
     * List order sets priority: getPlacementId returns the first placement that can play.
     */
    private String[] VideoPlacementList = {"YOUR_VUNGLE_VIDEO_PLACEMENT_ID", "YOUR_VUNGLE_DEFAULT_PLACEMENT_ID"};

    /**
     * Shared config; RequestVungleVideos mutes it, and ShowVideo passes it to every playAd.
     */
    private AdConfig globalAdConfig = new AdConfig();

    private VungleMgr(Activity activity) {
        mActivity = activity;
    }

    public static VungleMgr getInstance(Activity activity) {
        if (Instance == null) {
            Instance = new VungleMgr(activity);
        }

        return Instance;
    }

    private void initVungleAd() {
        try {
            // Initialized with the application context rather than the activity.
            Vungle.init(vungleId, mActivity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    Logger.i("vungle init success");
                }

                @Override
                public void onError(Throwable throwable) {
                    try {
                        Logger.i("vungle error:" + throwable.toString());
                        // A non-VungleException throwable fails this cast, and the resulting
                        // exception is caught and logged below. Only code 9 starts initialization
                        // again.
                        VungleException vungleException = (VungleException) throwable;
                        if (vungleException.getExceptionCode() == 9) {
                            initVungleAd();
                        }
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    Logger.i("vungle CacheAd:" + placementId);

                    UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdDidReceiveAd", "");

                    if (!isLoadRewarderVideo) {
                        isLoadRewarderVideo = true;
                        VungleMgr.this.GetHandler().sendEmptyMessage(MSG_LOAD_VIDEO);
                    }
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } catch (Error throwable) {
        }
    }

    public void InitVideo() {
        try {
            initVungleAd();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } catch (Error error) {

        }
    }

    private static String showId = "";
    /**
     * Receives load results for every Vungle.loadAd call made in this class.
     */
    private final LoadAdCallback vungleLoadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            Logger.i("onAdLoad vungle id = " + id);

            UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdDidReceiveAd", "");
        }

        @Override
        public void onError(String id, Throwable throwable) {

            try {
                Logger.i("vungle error:" + throwable.toString());
                // The cast comes before the Unity notification. If the throwable is not a
                // VungleException, the failure message is never sent to Unity and only the cast
                // message is logged.
                VungleException vungleException = (VungleException) throwable;
                if (vungleException.getExceptionCode() == 9) {
                    initVungleAd();
                }
                UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdFailedToReceiveAd", "1");
            } catch (ClassCastException cex) {
                Logger.i(cex.getMessage());
            } catch (Error error) {
            }
        }
    };

    private final PlayAdCallback vunglePlayAdCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String placementReferenceId) {
            Logger.i("Vungle开始");
        }

        @Override
        public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
            // Only a completed view is rewarded, but the reload below runs whether or not the view
            // completed.
            if (completed) {
                Logger.i("Vungle发奖");
                UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdRewardedUser", "reward|1");
            }
            // Queues a reload of the placement just played, taken from showId, so it is ready for
            // the next ShowVideo.
            VungleMgr.this.GetHandler().sendEmptyMessage(MSG_LOAD_VIDEO_AD);
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            Logger.i("vungle error:" + throwable.toString());
            try {
                VungleException vungleException = (VungleException) throwable;
                if (vungleException.getExceptionCode() == 9) {
                    initVungleAd();
                }
                UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdFailedToReceiveAd", "1");
            } catch (ClassCastException cex) {
                Logger.i(cex.getMessage());
            }
        }
    };

    public void ShowVideo() {
        Logger.i("播放vungle激励视频广告");
        // Errors as well as exceptions are caught, so a failure inside the SDK calls never reaches
        // the caller.
        try {
            if (VideoPlacementList != null && VideoPlacementList.length > 0) {
                if (Vungle.isInitialized()){
                    String PLACEMENT_ID = getPlacementId();
                    // An empty id means no placement is ready. Nothing is played and nothing is
                    // reported to Unity.
                    if (!"".equals(PLACEMENT_ID)) {
                        Logger.i("Vungle PLACEMENT_ID=" + PLACEMENT_ID);
                        showId = PLACEMENT_ID;
                        Vungle.playAd(PLACEMENT_ID, globalAdConfig, vunglePlayAdCallback);
                    }
                }

            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } catch (Error error) {

        }

    }

    /**
     * Returns the first placement in list order that can play after initialization, or "" if none
     * can.
     */
    private String getPlacementId() {
        for (String id : VideoPlacementList) {
            if (Vungle.canPlayAd(id) && Vungle.isInitialized()){
                return id;
            }
        }
        return "";
    }

    public boolean CanPlay() {
        boolean isPlay = false;

        // True if at least one placement can play. When none can, a load of all placements is
        // requested before false is returned, so polling CanPlay also keeps ads loading.
        if (!"".equals(vungleId) && VideoPlacementList != null && VideoPlacementList.length > 0) {
            for (String id : VideoPlacementList) {
                if (Vungle.canPlayAd(id) && Vungle.isInitialized()) {
                    isPlay = true;
                }
            }
        }

        if (isPlay) {
            return true;
        } else {
            RequestVungleVideos();
        }
        return false;
    }

    /**
     * Posts the loads to the UI thread. The shared config is muted first, then every placement is
     * loaded with vungleLoadAdCallback.
     */
    public void RequestVungleVideos() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (globalAdConfig != null){
                        globalAdConfig.setMuted(true);
                    }
                    for (String id : VideoPlacementList) {
                        Vungle.loadAd(id, vungleLoadAdCallback);
                    }
                }
            });
        }
    }

    private void RequestNextVideo(String id) {
        // An empty id skips the load; this happens when showId was never set by ShowVideo.
        if (!"".equals(id)) {
            Vungle.loadAd(id, vungleLoadAdCallback);
        }
    }

    private Handler mHandler = null;

    /**
     * Message codes read by GetHandler's Handler: MSG_LOAD_VIDEO loads every placement, and the
     * other two load a single placement.
     */
    private static final int MSG_LOAD_VIDEO = 1;
    private static final int MSG_LOAD_VIDEO_AD = 2;
    private static final int MSG_LOAD_VIDEO_AD_ERROR = 5;

    private Handler GetHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD_VIDEO:
                            RequestVungleVideos();
                            break;
                        case MSG_LOAD_VIDEO_AD:
                            RequestNextVideo(showId);
                            break;
                        case MSG_LOAD_VIDEO_AD_ERROR:
                            // For this code, msg.obj must hold the placement id as a String; an
                            // empty id is skipped by RequestNextVideo.
                            String id = (String) msg.obj;
                            RequestNextVideo(id);
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return mHandler;
    }
}
