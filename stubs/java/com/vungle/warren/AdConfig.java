// Stand-in for the Vungle ad SDK: how an ad plays.
package com.vungle.warren;

public class AdConfig {
    private boolean muted;

    /**
     * Kept but never read here; the real SDK mutes playback.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
