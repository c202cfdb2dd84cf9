/*
 * Robolectric tests that run UnityMgr against the UnityAds stub, idle the main looper so the
 * stub's posted callbacks arrive, and count expected lines with GameTestSupport.count. They check
 * that two init calls start the SDK once, that the default placement's readiness reaches the game,
 * and that only COMPLETED finishes give rewards.
 */
package com.zenbevio.purchasing.googleplay.ad.adunity;

import static com.zenbevio.purchasing.googleplay.ad.GameTestSupport.count;
import static com.zenbevio.purchasing.googleplay.ad.GameTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.zenbevio.purchasing.googleplay.ad.AdApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityMgrTest {
    private static final String REWARD = "AdMobAndroidManager.rewardBasedAdRewardedUser: reward|1\n";
    private UnityMgr mgr;

    @Before
    public void setUp() throws Exception {
        // Reflection clears the static Manager field so that getInstance below does not reuse an
        // earlier test's instance.
        field(UnityMgr.class, "Manager").set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdApi.Init(activity);
        mgr = UnityMgr.getInstance(activity);
    }

    @Test
    public void onlyTheFirstInitInitialisesAndReadyTellsTheGame() {
        mgr.InitAd();
        mgr.InitVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("Unity init\n"));
        // Only "video" is expected here: the stub readies both "video" and "rewardedVideo", yet
        // this combined text must appear exactly once.
        assertEquals(1, count("Unity onUnityAdsReady=video\nAdMobAndroidManager.rewardBasedAdDidReceiveAd: \n"));
        assertTrue(mgr.CanPlay());
    }

    @Test
    public void showVideoPlaysRewardedVideoElseVideoAndOnlyCompletedRewards() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        mgr.ShowVideo();
        // Both calls run before the looper idles, so after the first show the stub still has
        // rewardedVideo out of its ready set; that is why one start each is expected for
        // rewardedVideo and for video.
        mgr.ShowVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("Unity onUnityAdsStart=rewardedVideo\n"));
        assertEquals(1, count("Unity onUnityAdsStart=video\n"));
        assertEquals(2, count(REWARD));
        IUnityAdsListener listener = (IUnityAdsListener) field(UnityAds.class, "listener").get(null);
        // The stub only ever finishes with COMPLETED, so SKIPPED and ERROR go straight to the
        // registered listener, and the reward count must stay at two.
        listener.onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
        listener.onUnityAdsFinish("video", UnityAds.FinishState.ERROR);
        assertEquals(2, count(REWARD));
    }
}
