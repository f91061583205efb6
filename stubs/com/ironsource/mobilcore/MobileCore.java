// Stand-in for the MobileCore ad SDK: no ad unit is ever ready and nothing is shown.
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
    public enum LOG_TYPE { PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL, STICKEEZ }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
    }

    public static void setAdUnitEventListener(AdUnitEventListener listener) {
    }

    public static boolean isStickeeReady() {
        return false;
    }

    public static void showStickee(Activity activity) {
    }

    public static void showInterstitial(Activity activity, Object callback) {
    }
}
