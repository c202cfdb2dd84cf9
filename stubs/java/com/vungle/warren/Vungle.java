// Stand-in for the Vungle ad SDK: caches and plays placements, no network; answers on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    private static final String AUTO_CACHED_PLACEMENT = "DEFAULT";
    private static final Set<String> cached = new HashSet<>();
    private static boolean initialized;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Here init ignores appId and always succeeds, whereas the real SDK can call onError.
     */
    public static void init(String appId, Context context, InitCallback callback) {
        post(() -> {
            initialized = true;
            callback.onSuccess();
            cached.add(AUTO_CACHED_PLACEMENT);
            callback.onAutoCacheAdAvailable(AUTO_CACHED_PLACEMENT);
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean canPlayAd(String placementId) {
        return initialized && cached.contains(placementId);
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        if (!initialized) {
            post(() -> callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INITIALIZED)));
            return;
        }
        post(() -> {
            cached.add(placementId);
            callback.onAdLoad(placementId);
        });
    }

    /**
     * The config is ignored here, and a play ends completed at once without showing anything.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        int error = !initialized ? VungleException.VUNGLE_NOT_INITIALIZED
                : !cached.remove(placementId) ? VungleException.AD_UNABLE_TO_PLAY : 0;
        post(() -> {
            if (error != 0) {
                callback.onError(placementId, new VungleException(error));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, false);
        });
    }
}
