package com.evnonex.videosquare.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.FcmConstants;

/**
 * Logs an analytics event when the app that the notification promo showed is installed: the
 * added package is compared with the one saved under "appPackageNameFromFCM".
 */
public class AppInstalledReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String added = intent.getData().getSchemeSpecificPart();
        String promoted = context.getSharedPreferences(FcmConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("appPackageNameFromFCM", null);
        if (added.equals(promoted)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, added);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "installed");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
    }
}
