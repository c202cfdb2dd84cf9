/*
 * Wraps the Facebook Audience Network rewarded video and interstitial ads for one activity and
 * reports rewarded-ad events to the Unity object "AdMobAndroidManager" through UnitySendMessage.
 * InitVideo and InitAd build and load the ads, and the two listeners react to load, error,
 * completion, close and dismiss events. Reloads are not done inside the callbacks: they are queued
 * as MSG_LOAD_VIDEO or MSG_LOAD_AD messages on a main-looper Handler, which calls RequestVideo or
 * RequestAd. CanPlay, ShowVideo and ShowAd read the same ad fields, which stay null until the
 * matching init call runs, so calls made before init do nothing.
 */
package com.zenbevio.purchasing.googleplay.ad.adfacebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.zenbevio.purchasing.googleplay.ad.Logger;
import com.unity3d.player.UnityPlayer;

public class FacebookMgr {
    /**
     * Type codes accepted by CanPlay; any other value falls through the switch and returns false.
     */
    public static final int SHOW_VIDEO = 1;
    public static final int SHOW_AD = 2;
    /**
     * Created by the first getInstance call and shared by every later caller.
     */
    private static FacebookMgr _instance = null;

    private InterstitialAd interstitialAd;

    private RewardedVideoAd rewardedVideoAd;
    private String fbVideoId = "YOUR_FB_VIDEO_PLACEMENT_ID";
    private Activity mActivity = null;
    private String id = "";

    /**
     * Each rewarded error both reports failure to Unity and queues a reload, so a failed load
     * always leads to another attempt.
     */
    RewardedVideoAdListener videoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {

            Logger.d("onError:" + adError.getErrorMessage());

            // these error codes retry after a delay, any other reloads at once
            if (adError.getErrorCode() == 1000 ||
                    adError.getErrorCode() == 1002 ||
                    adError.getErrorCode() == 2000 ||
                    adError.getErrorCode() == 1001 ||
                    adError.getErrorCode() == 2001) {
                // The wait is 60000 ms, one minute, before RequestVideo rebuilds the ad.
                GetHandler().sendEmptyMessageDelayed(MSG_LOAD_VIDEO, 60000);
            } else {
                GetHandler().sendEmptyMessage(MSG_LOAD_VIDEO);
            }
            // Failure is reported to Unity on both retry paths, with "1" as the argument.
            UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdFailedToReceiveAd", "1");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.d("onAdLoaded:" + ad.getPlacementId());
            UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdDidReceiveAd", "");
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.d("onAdClicked:" + ad.getPlacementId());
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.d("onFbRewardDisplayed:" + ad.getPlacementId());
        }

        @Override
        public void onRewardedVideoCompleted() {
            Logger.i("发奖");
            // The reward is sent as the string "reward|1" when the video finishes, not when it is
            // closed.
            UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdRewardedUser", "reward|1");
        }

        @Override
        public void onRewardedVideoClosed() {
            // Closing queues an immediate reload; RequestVideo destroys the shown ad and creates a
            // fresh one for the next show.
            GetHandler().sendEmptyMessage(MSG_LOAD_VIDEO);
        }
    };

    /**
     * Message codes read by the Handler in GetHandler; MSG_LOAD_VIDEO leads to RequestVideo and
     * MSG_LOAD_AD to RequestAd.
     */
    private static final int MSG_LOAD_VIDEO = 4;

    private static final int MSG_LOAD_AD = 5;

    String placementId = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";
    InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Logger.d("onInterstitialDisplayed:" + ad.getPlacementId());
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.d("onInterstitialDismissed:" + ad.getPlacementId());
            // After dismissal the same interstitial object is loaded again 30000 ms (30 s) later.
            GetHandler().sendEmptyMessageDelayed(MSG_LOAD_AD, 30000);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Logger.d("onError:" + ad.getPlacementId() + " , " + adError.getErrorCode() + " , " + adError.getErrorMessage());

            // Only these codes schedule a reload, after 60 s. Other codes queue nothing here, and
            // no interstitial error is reported to Unity.
            if (adError.getErrorCode() == 1000 ||
                    adError.getErrorCode() == 1002 ||
                    adError.getErrorCode() == 2000 ||
                    adError.getErrorCode() == 1001 ||
                    adError.getErrorCode() == 2001) {
                GetHandler().sendEmptyMessageDelayed(MSG_LOAD_AD, 60000);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.d("onAdLoaded:" + ad.getPlacementId());
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.d("onAdClicked:" + ad.getPlacementId());
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.d("onLoggingImpression:" + ad.getPlacementId());
        }
    };

    private FacebookMgr(Activity activity) {
        mActivity = activity;
    }

    /**
     * The activity argument is stored only when the instance is first created; later arguments are
     * ignored.
     */
    public static FacebookMgr getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new FacebookMgr(activity);
        }

        return _instance;
    }

    /**
     * Must run before ShowVideo or CanPlay(SHOW_VIDEO) can succeed; the load result arrives
     * through videoAdListener.
     */
    public void InitVideo() {
        Logger.d("FB init");
        rewardedVideoAd = new RewardedVideoAd(mActivity, fbVideoId);
        rewardedVideoAd.setAdListener(videoAdListener);
        rewardedVideoAd.loadAd();
    }


    /**
     * Must run before RequestAd can do anything, because RequestAd only reloads an existing
     * interstitial object.
     */
    public void InitAd() {
        Logger.d("Facebook AD开始初始化:" + placementId);
        interstitialAd = new InterstitialAd(mActivity, placementId);
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    public void ShowAd() {
        Logger.i("播放FB插屏广告");
        // Returns without showing and without telling Unity when the interstitial is missing or
        // not yet loaded.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    public void ShowVideo() {
        Logger.i("播放FB广告");
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            // An exception thrown by show is logged and not passed to the caller.
            try {
                rewardedVideoAd.show();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    }

    private void RequestVideo() {
        if (rewardedVideoAd != null) {
            // The old ad is destroyed before the new one is created, so only one rewarded ad
            // object is live at a time.
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        rewardedVideoAd = new RewardedVideoAd(mActivity, fbVideoId);
        rewardedVideoAd.setAdListener(videoAdListener);
        rewardedVideoAd.loadAd();
    }

    private void RequestAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }

    private Handler mHandler = null;

    /**
     * The Handler is created on first use and bound to the main looper, so reloads queued from SDK
     * callbacks run on the main thread.
     */
    private Handler GetHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD_VIDEO:
                            RequestVideo();
                            break;
                        case MSG_LOAD_AD:
                            RequestAd();
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return mHandler;
    }

    public boolean CanPlay(int type) {
        boolean isPlay = false;
        switch (type) {
            case SHOW_VIDEO:
                if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
                    isPlay = true;
                }
                break;
            case SHOW_AD:
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    // An ad can report loaded while invalidated. It is then treated as not
                    // playable and a reload is queued, so the next CanPlay call may return true.
                    if (interstitialAd.isAdInvalidated()) {
                        GetHandler().sendEmptyMessage(MSG_LOAD_AD);
                    } else {
                        isPlay = true;
                    }
                }
                break;
        }
        return isPlay;
    }

    //判断是否已安装某APP
    public boolean isInstall(Context context, String packageName) {
        PackageInfo packageInfo;
        boolean isIns = false;
        try {
            if (packageName.contains("&")) {
                packageName = packageName.substring(0, packageName.indexOf("&"));
            }
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                isIns = true;
            }
        } catch (Exception ex) {
            packageInfo = null;
        }
        return isIns;
    }
}
