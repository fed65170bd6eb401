// Stand-in for the Audience Network SDK (not rebuilt here). A load succeeds with a placeholder ad
// that says it is the stand-in's, its callback coming on the main thread after loadAd returns;
// only a test that sets failLoads makes loads fail.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    /** Set only by a test, to reach the code's failure paths. */
    public static boolean failLoads = false;

    private AdListener listener;
    private View registeredView;

    public static class Image {
        private final int width, height;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failLoads)
                    listener.onError(NativeAd.this, new AdError(1001, "No fill"));
                else
                    listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdTitle() {
        return "Stand-in ad";
    }

    public String getAdBody() {
        return "A placeholder from the ads stand-in.";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return new Image(48, 48);
    }

    public Image getAdCoverImage() {
        return new Image(1200, 628);
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        view.setBackgroundColor(0xFFFF9800);
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        if (registeredView != null)
            registeredView.setOnTouchListener(touchListener);
    }
}
