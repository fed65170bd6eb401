/*
 * Requests one AdMob native ad for the given unit id and, once it loads, puts it into the caller's
 * container. refreshAd builds an AdLoader whose only listener hands the loaded ad to show. show
 * inflates the ad_unified layout, registers its headline, body, call-to-action, icon and image
 * views with the ad view, fills them from the ad, and then replaces everything in the container
 * with the new view. Each refreshAd call starts a fresh request, and each loaded ad replaces the
 * one shown before it.
 */
package com.facebook.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Loads an AdMob native ad and shows it in the given container; the fallback of the screens whose
 * Audience Network ad failed.
 */
public class AdmobAds {
    /**
     * Used both to build the AdLoader and to inflate the ad layout.
     */
    private final Context context;
    private final LinearLayout container;
    private final String adUnitId;

    /**
     * Nothing is loaded here; the container keeps its current views until refreshAd delivers an
     * ad.
     */
    public AdmobAds(Context context, LinearLayout container, String adUnitId) {
        this.context = context;
        this.container = container;
        this.adUnitId = adUnitId;
    }

    /**
     * Only a loaded ad changes the container, since no other listener is attached to the loader,
     * so on any other outcome the container keeps what it showed.
     */
    public void refreshAd() {
        new AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        show(ad);
                    }
                }).build().loadAd(new AdRequest.Builder().build());
    }

    private void show(UnifiedNativeAd ad) {
        // The container is passed only so the view gets its layout params; attachToRoot is false
        // because the view is attached below, after the old views are removed.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(context)
                .inflate(R.layout.ad_unified, container, false);
        adView.findViewById(R.id.close_ad_popup).setVisibility(View.GONE);
        adView.findViewById(R.id.popup_appinstall_image).setVisibility(View.GONE);
        // Registering the asset views with the ad view lets the SDK treat them as ad assets; all
        // of them are set before setNativeAd is called.
        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.popup_appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        ImageView image = (ImageView) adView.findViewById(R.id.popup_content_image);
        // With no images the view keeps the layout's own drawable but is still registered as the
        // image view.
        if (ad.getImages().size() > 0)
            image.setImageDrawable(ad.getImages().get(0).getDrawable());
        adView.setImageView(image);
        adView.setNativeAd(ad);
        // Clearing first leaves exactly one ad view in the container, even after repeated loads.
        container.removeAllViews();
        container.addView(adView);
    }
}
