// Stand-in for the AdMob SDK (not rebuilt here): a placeholder native ad that says it is the
// stand-in's, with a plain orange icon and a grey image.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the SDK's ad, whose assets come from the ad that was loaded, this stub always returns
 * fixed text, a solid orange icon and one light grey image.
 */
public class UnifiedNativeAd {
    private final NativeAd.Image icon;
    private final NativeAd.Image image;
    private final VideoController videoController = new VideoController();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public UnifiedNativeAd(Context context) {
        icon = new NativeAd.Image(solid(context, 48, 48, 0xFFFF9800));
        image = new NativeAd.Image(solid(context, 320, 180, Color.LTGRAY));
    }

    private static BitmapDrawable solid(Context context, int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "A placeholder from the ads stand-in.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.singletonList(image);
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
