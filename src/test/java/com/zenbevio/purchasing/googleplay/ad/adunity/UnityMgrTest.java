package com.zenbevio.purchasing.googleplay.ad.adunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.zenbevio.purchasing.googleplay.ad.AdApi;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityMgrTest {
    private static final String REWARD = "AdMobAndroidManager.rewardBasedAdRewardedUser: reward|1\n";
    private UnityMgr mgr;

    @Before
    public void setUp() throws Exception {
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
        assertEquals(1, count("Unity onUnityAdsReady=video\nAdMobAndroidManager.rewardBasedAdDidReceiveAd: \n"));
        assertTrue(mgr.CanPlay());
    }

    @Test
    public void showVideoPlaysRewardedVideoElseVideoAndOnlyCompletedRewards() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        mgr.ShowVideo();
        mgr.ShowVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("Unity onUnityAdsStart=rewardedVideo\n"));
        assertEquals(1, count("Unity onUnityAdsStart=video\n"));
        assertEquals(2, count(REWARD));
        IUnityAdsListener listener = (IUnityAdsListener) field(UnityAds.class, "listener").get(null);
        listener.onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
        listener.onUnityAdsFinish("video", UnityAds.FinishState.ERROR);
        assertEquals(2, count(REWARD));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int count(String text) {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("AdApi") || item.tag.equals("UnityPlayer")) {
                log.append(item.msg).append('\n');
            }
        }
        return log.toString().split(Pattern.quote(text), -1).length - 1;
    }
}
