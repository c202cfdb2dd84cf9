// Stand-in for the Facebook Audience Network ad SDK: an interstitial, no network; answers on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class InterstitialAd implements Ad {
    private static final long VALID_MS = 60 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private long loadedAt;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Here a load always succeeds on the next main-looper turn and never calls onError, unlike the
     * real SDK, which fetches over the network and can report a failed load.
     */
    public void loadAd() {
        handler.post(() -> {
            loaded = true;
            loadedAt = SystemClock.elapsedRealtime();
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return SystemClock.elapsedRealtime() - loadedAt > VALID_MS;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onLoggingImpression(this);
                listener.onInterstitialDisplayed(this);
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }
}
