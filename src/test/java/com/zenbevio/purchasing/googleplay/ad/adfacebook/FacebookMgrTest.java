/*
 * Tests FacebookMgr with the Facebook ad classes as they run under Robolectric, reading results
 * from the AdApi and UnityPlayer log lines through count. setUp clears the singleton by reflection
 * so that each test gets a new manager for a new activity. It then idles the main looper so the
 * first loads finish. Time is moved with idleFor on the main looper, which is how the reload
 * delays and the interstitial expiry are checked.
 */
package com.zenbevio.purchasing.googleplay.ad.adfacebook;

import static com.zenbevio.purchasing.googleplay.ad.GameTestSupport.count;
import static com.zenbevio.purchasing.googleplay.ad.GameTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.ads.AdError;
import com.zenbevio.purchasing.googleplay.ad.AdApi;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookMgrTest {
    /**
     * The two lines logged for each finished video load, one naming the placement and one message
     * to the game, so counting this text counts loads.
     */
    private static final String VIDEO_LOADED = "onAdLoaded:YOUR_FB_VIDEO_PLACEMENT_ID\n"
            + "AdMobAndroidManager.rewardBasedAdDidReceiveAd: \n";
    private Activity activity;
    private FacebookMgr mgr;

    @Before
    public void setUp() throws Exception {
        // Clearing _instance makes getInstance build a new manager for this activity; otherwise
        // state from an earlier test would carry over.
        field(FacebookMgr.class, "_instance").set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdApi.Init(activity);
        mgr = FacebookMgr.getInstance(activity);
        idleFor(Duration.ZERO);
    }

    @Test
    public void rewardedVideoRewardsAndLoadsTheNextOnClose() {
        assertTrue(mgr.CanPlay(FacebookMgr.SHOW_VIDEO));
        mgr.ShowVideo();
        idleFor(Duration.ZERO);
        // Showing pays the reward once, and closing triggers a second load, so the video is
        // playable again.
        assertEquals(1, count("AdMobAndroidManager.rewardBasedAdRewardedUser: reward|1\n"));
        assertEquals(2, count(VIDEO_LOADED));
        assertTrue(mgr.CanPlay(FacebookMgr.SHOW_VIDEO));
    }

    @Test
    public void videoErrorsReloadAfterAMinuteOrAtOnceAndTellTheGame() {
        // Each of the five codes delays the reload: no new load after 59 seconds, one more at 60.
        // Code 3001 reloads at once, and every error tells the game, six times in total.
        int loads = 1;
        for (int code : new int[] {1000, 1001, 1002, 2000, 2001}) {
            mgr.videoAdListener.onError(null, new AdError(code, "no fill"));
            idleFor(Duration.ofSeconds(59));
            assertEquals(loads, count(VIDEO_LOADED));
            idleFor(Duration.ofSeconds(1));
            assertEquals(++loads, count(VIDEO_LOADED));
        }
        mgr.videoAdListener.onError(null, new AdError(3001, "other"));
        idleFor(Duration.ZERO);
        assertEquals(++loads, count(VIDEO_LOADED));
        assertEquals(6, count("AdMobAndroidManager.rewardBasedAdFailedToReceiveAd: 1\n"));
    }

    @Test
    public void interstitialShowsReloadsAfterDismissalAndExpires() {
        assertTrue(mgr.CanPlay(FacebookMgr.SHOW_AD));
        mgr.ShowAd();
        // The interstitial is dismissed at once; CanPlay stays false through 29 seconds and turns
        // true once the reload is ready at 30.
        idleFor(Duration.ofSeconds(29));
        assertEquals(1, count("onInterstitialDismissed:YOUR_FB_INTERSTITIAL_PLACEMENT_ID\n"));
        assertFalse(mgr.CanPlay(FacebookMgr.SHOW_AD));
        idleFor(Duration.ofSeconds(1));
        assertTrue(mgr.CanPlay(FacebookMgr.SHOW_AD));
        // After 61 more minutes the loaded ad is no longer playable, and idling once more brings a
        // fresh one.
        idleFor(Duration.ofMinutes(61));
        assertFalse(mgr.CanPlay(FacebookMgr.SHOW_AD));
        idleFor(Duration.ZERO);
        assertTrue(mgr.CanPlay(FacebookMgr.SHOW_AD));
        // 3 is neither of the two show constants and is not playable.
        assertFalse(mgr.CanPlay(3));
    }

    @Test
    public void isInstallLooksUpThePackageBeforeAnyAmpersand() {
        // Only the text before an ampersand is taken as the package name, so the referrer suffix
        // still matches the installed package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(mgr.isInstall(activity, "com.example.game"));
        assertTrue(mgr.isInstall(activity, "com.example.game&referrer=ad"));
        assertFalse(mgr.isInstall(activity, "com.example.other"));
    }

    /**
     * Runs the main-looper tasks due within d; Duration.ZERO runs only those already due.
     */
    private static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
