// Stand-in for the AdMob SDK (not rebuilt here): initialisation only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "stand-in initialised for " + appId);
    }
}
