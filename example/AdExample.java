/*
 * Runs the game-facing ad managers and the ad core in one Robolectric test and prints each step's
 * results to standard output. The game part calls AdApi.Init. It then asks the Facebook, Unity and
 * Vungle managers whether they can play, and shows their ads. After each step, idle() drains the
 * main looper and printGame echoes the new log lines tagged UnityPlayer. The core part starts
 * AdServer, grants permissions and adds a Google account. It then sets a user, requests reward
 * info, and loads and shows a popup ad and a video ad. Callbacks go into heard, and waitToHear
 * polls that list so each step waits for the reply before it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.common.APPopupAdError;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPPopupAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPShowVideoAdEventListener;
import com.zenbevio.purchasing.googleplay.ad.AdApi;
import com.zenbevio.purchasing.googleplay.ad.adfacebook.FacebookMgr;
import com.zenbevio.purchasing.googleplay.ad.adunity.UnityMgr;
import com.zenbevio.purchasing.googleplay.ad.advungle.VungleMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

/**
 * The example: does the host game's part under Robolectric and prints what the game and the
 * core's listeners receive. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    /**
     * Every listener callback in arrival order. waitToHear compares against its size, so the later
     * waits use heard.size() + 1 to wait for one more reply than has already arrived.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * How many UnityPlayer log lines printGame has already echoed, so each step prints only the
     * lines added since the last one.
     */
    private int gameLines = 0;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host dialogs and
        // start other activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The game side: start the three networks, then ask and show as the game does.
        AdApi.Init(activity);
        // Runs whatever the Init call posted to the main looper before its log lines are read.
        idle();
        printGame("AdApi.Init");

        FacebookMgr facebook = FacebookMgr.getInstance(activity);
        System.out.println("Facebook CanPlay(SHOW_VIDEO): " + facebook.CanPlay(FacebookMgr.SHOW_VIDEO));
        facebook.ShowVideo();
        idle();
        printGame("FacebookMgr.ShowVideo");
        System.out.println("Facebook CanPlay(SHOW_AD): " + facebook.CanPlay(FacebookMgr.SHOW_AD));
        facebook.ShowAd();
        idle();
        printGame("FacebookMgr.ShowAd");

        UnityMgr unity = UnityMgr.getInstance(activity);
        System.out.println("Unity CanPlay: " + unity.CanPlay());
        unity.ShowVideo();
        idle();
        printGame("UnityMgr.ShowVideo");

        VungleMgr vungle = VungleMgr.getInstance(activity);
        System.out.println("Vungle CanPlay: " + vungle.CanPlay());
        vungle.ShowVideo();
        idle();
        printGame("VungleMgr.ShowVideo");

        // The ad core, against the ad-server stand-in.
        AdServer.start();
        // Robolectric's shadow application grants these permissions, and the shadow account
        // manager gets one Google account, before the core is first asked for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));

        AdPopcornCore core = AdPopcornCore.getInstance(activity);
        core.setUserId(activity, "tester", false);
        core.requestRewardInfo((result, count, reward) ->
                hear("OnEarnableTotalRewardInfo(" + result + ", " + count + ", " + reward + ")"));
        // Waits for the first callback, the reward info reply. The wait gives up after 200 polls
        // of 25 ms, about 5 seconds, and the test carries on without failing.
        waitToHear(1);

        core.loadPopupAd(activity, new IAPPopupAdEventListener() {
            public void OnLoadPopupAdSuccess() { hear("OnLoadPopupAdSuccess"); }
            public void OnLoadPopupAdFailure(APPopupAdError e) { hear("OnLoadPopupAdFailure " + e.getErrorCode()); }
            public void OnShowPopupAdSuccess() { hear("OnShowPopupAdSuccess"); }
            public void OnShowPopupAdFailure(APPopupAdError e) { hear("OnShowPopupAdFailure " + e.getErrorCode()); }
            public void OnPopupAdClose() { hear("OnPopupAdClose"); }
        });
        // Two callbacks by now: the reward info reply and the popup load result.
        waitToHear(2);
        core.showPopupAd(activity);
        // The idle() lets any dialog that showPopupAd posts be shown before
        // ShadowDialog.getLatestDialog reads it.
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        System.out.println("showing: " + popup.getClass().getSimpleName());
        // The popup is dismissed before the video steps, and the next idle() runs whatever that
        // dismissal posts.
        popup.dismiss();
        idle();

        core.loadVideoAd(activity, new IAPLoadVideoAdEventListener() {
            public void OnLoadVideoAdSuccess() { hear("OnLoadVideoAdSuccess"); }
            public void OnLoadVideoAdFailure(APVideoError e) { hear("OnLoadVideoAdFailure " + e.getErrorCode()); }
        });
        // Waits for one reply beyond those already heard, so the count does not depend on how many
        // popup callbacks arrived.
        waitToHear(heard.size() + 1);
        core.showVideoAd(activity, new IAPShowVideoAdEventListener() {
            public void OnShowVideoAdSuccess() { hear("OnShowVideoAdSuccess"); }
            public void OnShowVideoAdFailure(APVideoError e) { hear("OnShowVideoAdFailure " + e.getErrorCode()); }
            public void OnVideoAdClose() { hear("OnVideoAdClose"); }
        });
        // Same rule as the load: one callback more than heard so far.
        waitToHear(heard.size() + 1);
        // Robolectric records the Intent instead of launching it, so the video activity is only
        // inspected here, for its class name and videoURL extra.
        Intent video = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("started: " + video.getComponent().getShortClassName()
                + " videoURL=" + video.getStringExtra("videoURL"));
    }

    /**
     * Records a callback and echoes it, so the output shows the order in which replies came.
     */
    private void hear(String what) {
        heard.add(what);
        System.out.println("listener: " + what);
    }

    /** Replies come from worker threads and are posted to the main looper. */
    private void waitToHear(int count) throws InterruptedException {
        // At most 200 rounds of a 25 ms sleep followed by idle(). For example, with count 3 and
        // two replies heard, it loops until a third arrives or about 5 seconds pass, then returns
        // quietly either way.
        for (int i = 0; i < 200 && heard.size() < count; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper. Posted listener replies and UI work happen
        // only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printGame(String step) {
        // ShadowLog keeps every line, so the list grows across steps. For example, with gameLines
        // at 3 and 5 lines now, indexes 3 and 4 are printed and gameLines ends at 5.
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("UnityPlayer");
        System.out.println(step + ":");
        for (; gameLines < lines.size(); gameLines++) {
            System.out.println("  UnitySendMessage " + lines.get(gameLines).msg);
        }
    }
}
