// Stand-in for the ad SDK's listener: a() is the ad-loaded callback, never called since no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }
}
