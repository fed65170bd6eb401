/*
 * Shows a video's thumbnail, plays the video inline on demand, and displays a native ad from the
 * Audience Network SDK beside it. onCreate reads the file path and two ad placement ids from the
 * launching intent, sizes the video frame to the screen, reads duration and thumbnail through the
 * platform media APIs, and wires the buttons. The video view, thumbnail and play button are
 * toggled as a group: starting playback shows the video and hides the other two, while completion
 * and the lifecycle callbacks bring back the thumbnail and play button. An ad is requested only
 * when isConnectedToInternet finds a connected network, and a failed ad load calls refreshAd on
 * the AdmobAds object.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

public class VideoWithNativeAd extends Activity {

    private VideoView vidView;
    private Drawable thumbDrawable;
    private Button doneBtn, backBtn;
    private Button btnPlay;
    private ImageView imageView;
    private Bitmap thumb;
    /**
     * Duration in whole seconds, computed once in onCreate from the millisecond metadata value.
     */
    private int videoDuration;
    /**
     * Screen size in pixels from onCreate, used only to size the video frame.
     */
    private int width, height;

    // video file location
    String videoPath;
    /**
     * Placement ids from the launching intent; nativeAd1 is loaded on this screen, and nativeAd2
     * is only passed on to Videosharekit.
     */
    String nativeAd1, nativeAd2;
    private Context context;
    private LinearLayout nativeAdContainer;
    LayoutInflater inflater;
    private LinearLayout adView;
    private AdChoicesView adChoicesView;
    private MediaController mediaController;
    private FrameLayout vidlayout;
    private AdmobAds admobAdsObject = null;

    /**
     * The ad requested by showNativeAd; onAdLoaded ignores callbacks for any other Ad instance.
     */
    private NativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_demo_with_nativead);



        // Metrics are read first because the frame size set on lp below is derived from them.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;
        context = this;
        // get intent value
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra is null when its key is absent from the intent.
            videoPath = intent.getStringExtra("filepath");
            nativeAd1 = intent.getStringExtra("nativeAd1");
            nativeAd2 = intent.getStringExtra("nativeAd2");
        } else {
            Toast.makeText(getApplicationContext(), "Something went wrong!!",
                    Toast.LENGTH_LONG).show();
            finish();
        }
        // initialize buttons and VideoView
        doneBtn = (Button) findViewById(R.id.done_btn);
        backBtn = (Button) findViewById(R.id.back_btn);

        vidView = (VideoView) findViewById(R.id.videoView);
        imageView = (ImageView) findViewById(R.id.thumbnailView);
        btnPlay = (Button) findViewById(R.id.play);
        vidlayout = (FrameLayout) findViewById(R.id.videView_layout);

        // The layout params object is edited in place: full screen width and height / 2.5, so a
        // 1920 px tall screen gives (int) 768.0 = 768 px.
        ViewGroup.LayoutParams lp = vidlayout.getLayoutParams();
        lp.width = width;
        lp.height = (int) (height / 2.5);



        // show native ads
        try {
            if (isConnectedToInternet()) {
                displayNativeAd();
            }
        } catch (Exception e) {
        }

        // video playing code here
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The duration key returns milliseconds as a string, which parseInt below turns into an
        // int.
        retriever.setDataSource(videoPath);
        String durationStr = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        videoDuration = Integer.parseInt(durationStr);

        // Integer division truncates, so 125400 ms becomes 125 s.
        videoDuration = videoDuration / 1000;

        // release() declares IOException from API 29 on.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A MINI_KIND frame from the video is drawn as the image view's background and stays
        // visible until Play is tapped.
        thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
                Images.Thumbnails.MINI_KIND);
        thumbDrawable = new BitmapDrawable(thumb);
        imageView.setBackgroundDrawable(thumbDrawable);


        // When playback ends, the thumbnail and play button return so the user can start again.
        vidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                vidView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
            }
        });
        // Each tap calls showVideo, which sets the path again, so playback starts from the
        // beginning rather than resuming.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
                vidView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                btnPlay.setVisibility(View.INVISIBLE);
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the path and the second placement id are forwarded, under the same keys
                // Videosharekit reads.
                Intent intent = new Intent(getApplicationContext(),
                        Videosharekit.class);
                intent.putExtra("filepath", videoPath);
                intent.putExtra("nativeAd2", nativeAd2);
                startActivity(intent);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // show video on videoview
    private void showVideo() {
        // A new controller is attached on every play, and setVideoPath reloads the file before
        // start.
        mediaController = new MediaController(VideoWithNativeAd.this);
        vidView.setMediaController(mediaController); // Set media controller
        vidView.setVideoPath(videoPath); // Set video path
        vidView.start();
    }


    /**
     * Returns true at the first network whose state is CONNECTED; a null service or list, or any
     * exception (printed), gives false.
     */
    public boolean isConnectedToInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
                if (netInfo != null) {
                    for (int i = 0; i < netInfo.length; i++) {
                        if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills an inflated ad layout from a loaded ad and registers the view for clicks. The media
     * view spans the screen width, and its height is that width scaled by the cover image's aspect
     * ratio, capped at a third of the screen height: 1080 px wide with a 1200x628 cover gives 0.9
     * * 628 = 565.2, so 565, below the cap of 1920 / 3 = 640. A zero cover width divides to
     * Infinity, the int cast gives Integer.MAX_VALUE, and the cap wins.
     */
    public static void inflateAd(NativeAd nativeAd, View view, Context context) {

        ImageView nativeAdIcon = (ImageView) view
                .findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) view
                .findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) view.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = (MediaView) view
                .findViewById(R.id.nativeAdMedia);
        Button nativeAdCallToAction = (Button) view
                .findViewById(R.id.nativeAdCallToAction);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());

        nativeAdBody.setText(nativeAd.getAdBody());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();

        int imageWidth = adCoverImage.getWidth();
        int imageHeight = adCoverImage.getHeight();

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();

        display.getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                screenWidth,
                Math.min((int) ((double) screenWidth / imageWidth * imageHeight),
                        screenHeight / 3));
        nativeAdMedia.setLayoutParams(layoutParams);

        nativeAdMedia.setNativeAd(nativeAd);

        // Registration comes after every child view has been filled, so the interaction covers the
        // finished layout.
        nativeAd.registerViewForInteraction(view);
    }

    private void showNativeAd() {

        // Created before the ad request so that onError can call refreshAd on it.
        admobAdsObject = new AdmobAds(context, nativeAdContainer,
                AdUtils.newAdmob_preview);

        nativeAd = new NativeAd(this, nativeAd1);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                admobAdsObject.refreshAd();

            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Drops callbacks for an ad object that is no longer the current one.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

                nativeAdContainer.setBackgroundResource(R.drawable.fb_native_ad_bg);

                // Detaches the ad from any earlier view before it is bound to the new layout.
                nativeAd.unregisterView();

                // With a non-null root, inflate attaches the layout to nativeAdContainer and
                // returns that container, so adView is the container itself and lookups search all
                // of it.
                adView = (LinearLayout) inflater.inflate(R.layout.ad_unit_new,
                        nativeAdContainer);

                inflateAd(nativeAd, adView, context);

                LinearLayout adChoiceNSponsorLayout = (LinearLayout) adView
                        .findViewById(R.id.adChoiceNSponsorLayout);

                // Add the AdChoices icon
                if (adChoicesView == null) {
                    adChoicesView = new AdChoicesView(context, nativeAd, true);
                    adChoiceNSponsorLayout.addView(adChoicesView, 0);
                }


                // Returning false leaves touches unconsumed, so they pass on to normal handling.
                nativeAd.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * Sets the container and inflater first, because the ad callbacks in showNativeAd use both.
     */
    void displayNativeAd() {

        nativeAdContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);

        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        showNativeAd();
    }

    // code on resume

    @Override
    protected void onResume() {
        // If nothing is playing on return, the thumbnail state is shown so the screen never
        // displays an idle, blank video view.
        if (!vidView.isPlaying()) {
            vidView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    // code on pause
    @Override
    protected void onPause() {
        // Playback is paused and the thumbnail shown; tapping Play afterwards restarts the video
        // from the beginning rather than from the paused position.
        if (vidView.isPlaying()) {
            vidView.pause();
            vidView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
        }
        super.onPause();
    }

    // code on stop
    @Override
    protected void onStop() {
        // Same visibility reset as in onPause, for a video still reported as playing at stop.
        if (vidView.isPlaying()) {
            vidView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
        }
        super.onStop();
    }

}
