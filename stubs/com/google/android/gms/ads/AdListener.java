// Stand-in for the ad SDK's listener: onAdLoaded() is never called, since no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
