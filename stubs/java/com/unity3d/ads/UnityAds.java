// Stand-in for the Unity Ads SDK: two placements, no network; answers on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class UnityAds {
    public enum FinishState { COMPLETED, SKIPPED, ERROR }

    public enum UnityAdsError { SHOW_ERROR }

    private static final String DEFAULT_PLACEMENT = "video";
    private static final String[] PLACEMENTS = {DEFAULT_PLACEMENT, "rewardedVideo"};
    private static final Set<String> ready = new LinkedHashSet<>();
    private static IUnityAdsListener listener;

    /**
     * The gameId is ignored and both fixed placements become ready on the next main-looper turn,
     * whereas the real SDK fetches its placements over the network.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        for (String placement : PLACEMENTS) {
            post(() -> becomeReady(placement));
        }
    }

    private static void becomeReady(String placement) {
        ready.add(placement);
        listener.onUnityAdsReady(placement);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isReady() {
        return isReady(DEFAULT_PLACEMENT);
    }

    public static boolean isReady(String placement) {
        return ready.contains(placement);
    }

    public static void show(Activity activity, String placement) {
        if (!ready.remove(placement)) {
            post(() -> listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placement + " is not ready"));
            return;
        }
        post(() -> {
            listener.onUnityAdsStart(placement);
            listener.onUnityAdsFinish(placement, FinishState.COMPLETED);
            becomeReady(placement);
        });
    }
}
