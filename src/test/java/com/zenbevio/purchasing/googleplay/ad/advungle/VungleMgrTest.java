package com.zenbevio.purchasing.googleplay.ad.advungle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.vungle.warren.Vungle;
import com.zenbevio.purchasing.googleplay.ad.AdApi;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VungleMgrTest {
    private static final String LOADED = "onAdLoad vungle id = YOUR_VUNGLE_";
    private VungleMgr mgr;

    @Before
    public void setUp() throws Exception {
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
        assertEquals(2, count(LOADED + "VIDEO_PLACEMENT_ID\n"));
        assertEquals(1, count(LOADED + "DEFAULT_PLACEMENT_ID\n"));
    }

    @Test
    public void canPlayBeforeInitLoadsThatFailWithCode9AndInitAgain() {
        assertFalse(mgr.CanPlay());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("AdMobAndroidManager.rewardBasedAdFailedToReceiveAd: 1\n"));
        assertEquals(3, count("vungle init success\n"));
        assertTrue(mgr.CanPlay());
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
