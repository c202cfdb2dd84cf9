/*
 * Wraps Unity Ads rewarded video for one activity and forwards SDK events to the Unity object
 * "AdMobAndroidManager". InitAd and InitVideo share one flag, so whichever runs first performs the
 * single UnityAds.initialize call and the other does nothing. The listener passed at init reports
 * readiness, errors and completed views. ShowVideo and CanPlay query the SDK's readiness directly
 * and keep no ad state of their own.
 */
package com.zenbevio.purchasing.googleplay.ad.adunity;

import android.app.Activity;

import com.zenbevio.purchasing.googleplay.ad.AdApi;
import com.zenbevio.purchasing.googleplay.ad.Logger;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;

public class UnityMgr {
    public static final int VIDEO = 1;
    public static final int AD = 2;
    private Activity mActivity = null;
    /**
     * Set by whichever of InitAd or InitVideo runs first and never cleared, so initialization
     * happens at most once per instance.
     */
    private boolean isInitUnity = false;
    private int curType;

    private UnityMgr(Activity activity) {
        mActivity = activity;
    }

    private static UnityMgr Manager = null;

    /**
     * The activity argument is used only when the singleton is first created.
     */
    public static UnityMgr getInstance(Activity activity) {
        if (Manager == null) {
            Manager = new UnityMgr(activity);
        }

        return Manager;
    }

    public void InitAd() {
        if (!isInitUnity) {
            isInitUnity = true;
            initUnityAd(AD);
        }
    }

    public void InitVideo() {
        if (!isInitUnity) {
            isInitUnity = true;
            initUnityAd(VIDEO);
        }
    }

    private void initUnityAd(final int type) {
        Logger.d("Unity init");
        UnityAds.initialize(mActivity, "YOUR_UNITY_GAME_ID", new IUnityAdsListener() {
            @Override
            public void onUnityAdsStart(String placementId) {
                Logger.i("Unity onUnityAdsStart=" + placementId);
            }

            @Override
            public void onUnityAdsReady(String placementId) {
                Logger.i("Unity onUnityAdsReady=" + placementId);
                // Sent for any placement that becomes ready, not only the two placements that
                // ShowVideo uses.
                UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdDidReceiveAd", "");
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                Logger.i("Unity onUnityAdsFinish=" + finishState);

                switch (finishState) {
                    // Only COMPLETED grants the reward; any other finish state sends nothing to
                    // Unity.
                    case COMPLETED:
                        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdRewardedUser", "reward|1");
                        break;
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String msg) {
                Logger.i("Unity onUnityAdsError=" + msg + "errorCode :" + unityAdsError);
                // Every SDK error is reported to Unity as a failure with "1", and no retry
                // follows.
                UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdFailedToReceiveAd", "1");
            }
        });

    }

    public void ShowVideo() {
        Logger.i("播放unity广告");
        // "rewardedVideo" is preferred over "video"; if neither is ready, nothing is shown and
        // nothing is reported.
        if (UnityAds.isReady("rewardedVideo")) {
            // Shows on the activity held by AdApi, not on the mActivity stored here.
            UnityAds.show(AdApi.mActivity, "rewardedVideo");
        } else if (UnityAds.isReady("video")) {
            UnityAds.show(AdApi.mActivity, "video");
        }
    }

    public boolean CanPlay() {
        Logger.i("unity广告canplay:" + UnityAds.isReady());
        return UnityAds.isReady();
    }

}
