package com.facebook.android;

/**
 * AdMob native ad unit ids of the preview and share screens.
 */
public class AdUtils {
    public static final String newAdmob_preview = "ca-app-pub-0000000000000000/2222222222";
    public static final String newAdmob_share = "ca-app-pub-0000000000000000/3333333333";
}
