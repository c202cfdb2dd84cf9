package com.zenbevio.purchasing.googleplay.ad;

import android.app.Activity;

import com.zenbevio.purchasing.googleplay.ad.adfacebook.FacebookMgr;
import com.zenbevio.purchasing.googleplay.ad.adunity.UnityMgr;
import com.zenbevio.purchasing.googleplay.ad.advungle.VungleMgr;

/**
 * What the game calls first: keeps its activity and starts the three ad networks. The game then
 * calls the managers' CanPlay / Show methods itself.
 */
public class AdApi {
    /**
     * This is static and never cleared, so it holds the activity of the latest Init call.
     */
    public static Activity mActivity = null;

    public static void Init(Activity activity) {
        mActivity = activity;
        // Facebook sets up both video and its other ad, while Unity and Vungle set up video only.
        FacebookMgr.getInstance(activity).InitVideo();
        FacebookMgr.getInstance(activity).InitAd();
        UnityMgr.getInstance(activity).InitVideo();
        VungleMgr.getInstance(activity).InitVideo();
    }
}
