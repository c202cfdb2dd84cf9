/*
 * Robolectric tests that run VungleMgr against the Vungle stub, idle the main looper so the stub's
 * posted callbacks arrive, and count logged lines with GameTestSupport.count. One test checks that
 * InitVideo loads each placement once and that a show rewards once and reloads only the played
 * placement. The other checks CanPlay before the SDK is initialised.
 */
package com.zenbevio.purchasing.googleplay.ad.advungle;

import static com.zenbevio.purchasing.googleplay.ad.GameTestSupport.count;
import static com.zenbevio.purchasing.googleplay.ad.GameTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.vungle.warren.Vungle;
import com.zenbevio.purchasing.googleplay.ad.AdApi;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VungleMgrTest {
    /**
     * Prefix shared by the load lines; appending "VIDEO_PLACEMENT_ID\n" gives the line for the
     * video placement's load.
     */
    private static final String LOADED = "onAdLoad vungle id = YOUR_VUNGLE_";
    private VungleMgr mgr;

    @Before
    public void setUp() throws Exception {
        // VungleMgr's instance and the stub's initialized flag and cached set are all static, so
        // each is reset here; otherwise an earlier test's init and cache would carry over.
        field(VungleMgr.class, "Instance").set(null, null);
        field(Vungle.class, "initialized").set(null, false);
        ((Set<?>) field(Vungle.class, "cached").get(null)).clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdApi.Init(activity);
        mgr = VungleMgr.getInstance(activity);
    }

    @Test
    public void autoCacheLoadsEachPlacementOnceAndShowRewardsAndReloadsIt() {
        shadowOf(Looper.getMainLooper()).idle();
        mgr.InitVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(LOADED + "VIDEO_PLACEMENT_ID\n"));
        assertEquals(1, count(LOADED + "DEFAULT_PLACEMENT_ID\n"));
        assertTrue(mgr.CanPlay());
        mgr.ShowVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("Vungle PLACEMENT_ID=YOUR_VUNGLE_VIDEO_PLACEMENT_ID\n"));
        assertEquals(1, count("AdMobAndroidManager.rewardBasedAdRewardedUser: reward|1\n"));
        // The video placement has now loaded twice, once from InitVideo and once after the show,
        // because the stub takes a placement out of its cache when it plays.
        assertEquals(2, count(LOADED + "VIDEO_PLACEMENT_ID\n"));
        assertEquals(1, count(LOADED + "DEFAULT_PLACEMENT_ID\n"));
    }

    @Test
    public void canPlayBeforeInitLoadsThatFailWithCode9AndInitAgain() {
        // No idle has run since setUp, so the stub's initialized flag is still false and every
        // loadAd answers with code 9.
        assertFalse(mgr.CanPlay());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("AdMobAndroidManager.rewardBasedAdFailedToReceiveAd: 1\n"));
        assertEquals(3, count("vungle init success\n"));
        assertTrue(mgr.CanPlay());
    }
}
