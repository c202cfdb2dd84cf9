// Stand-in for the Facebook Audience Network ad SDK: what every ad has.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
