/*
 * Share screen for a video file whose path arrives in the launching intent. onCreate keeps the
 * screen on, stores the screen size in static fields, starts a media scan whose callback stores a
 * content Uri, binds the views, and when a network is connected loads a native ad and a web page
 * of app promotions. The save, photo-app and share buttons use a single isClicked flag, so a tap
 * on any of them blocks all three for one second. The share button sends absoluteUri from the scan
 * on API 23 and above and a plain file Uri below that, and absoluteUri stays null until the scan
 * callback has run.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Videosharekit extends Activity {

    private Button facebookbutton;
    private Button savebutton;
    private Button sharebutton;
    private WebView webView;
    private Button instagramBtn;

    private String packageName;

    private String filename;
    /**
     * Counter field holding 0; the loop in isConnectedToInternet declares its own local i.
     */
    private int i = 0;
    boolean selectedplay = false;
    private List<String> permission;

    /**
     * Public static fields, overwritten by each onCreate with the current screen size.
     */
    public static RelativeLayout parent;
    public static int width, height;
    static final String TAG = "VideoShare kit";
    /**
     * One flag for all three share buttons, cleared by a callback posted one second after a tap.
     */
    private boolean isClicked = false;
    /**
     * Starts true; the first save tap sets it false, so it picks which message the save button
     * shows.
     */
    private boolean isFileSaved = true;

    private AdChoicesView adChoicesView;
    private Context context;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;
    LayoutInflater inflater;
    private String nativeAd2;
    /**
     * Promotions page URL built in onCreate from the package name; reloaded each time the web view
     * intercepts a link.
     */
    private String adsPageUrl = null;
    /**
     * Content Uri delivered by the media scan; null before the callback runs and when the scan
     * fails.
     */
    public Uri absoluteUri = null;
    DisplayMetrics display;
    private AdmobAds admobAdsObject = null;

    private NativeAd nativeAd;

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        display = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(display);
        height = display.heightPixels;
        width = display.widthPixels;
        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            filename = intent.getStringExtra("filepath");
            nativeAd2 = intent.getStringExtra("nativeAd2");
            // Must run after context is assigned above, because GetUriFromPath passes context to
            // the media scanner.
            GetUriFromPath();
        } else {
            Toast.makeText(this, "No video selected to share.",
                    Toast.LENGTH_SHORT).show();
        }
        // The layout is set before initcontent, since findViewById returns views only after the
        // content view exists.
        setContentView(R.layout.videosharekit);
        packageName = getApplicationContext().getPackageName();

        initcontent();

        // The package name identifies this app to the promotions page, with a fixed video
        // category.
        adsPageUrl = "http://ads.example/share_ads.php?id=" + packageName
                + "&cat=video";

        permission = new ArrayList<String>();
        permission.add("publish_actions");

        // Exceptions from ad or web view setup are ignored, leaving the share buttons working
        // without them.
        try {
            if (isConnectedToInternet()) {
                displayNativeAd();
                // JavaScript and overview mode are enabled, and the transparent background lets
                // the activity layout show through.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.loadUrl(adsPageUrl);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        String appid = url
                                .replace("market://details?id=", "");

                        // The promotions page is reloaded so the web view stays on it while the
                        // store link opens outside.
                        webView.loadUrl(adsPageUrl);
                        actionView("market://details?id=" + appid);
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                });
            } else {
                // With no network, the web view is removed from the layout rather than left
                // showing an empty page.
                webView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        savebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps while the shared one-second block from any share button is active.
                if (isClicked)
                    return;
                isClicked = true;
                v.postDelayed(new Runnable() {
                    public void run() {
                        isClicked = false;
                    }
                }, 1000);

                // The handler only shows a message; isFileSaved is true only until the first tap,
                // so later taps show the other text.
                if (isFileSaved) {
                    Toast.makeText(getApplicationContext(),
                            "Video saved to sdcard..", Toast.LENGTH_SHORT)
                            .show();
                    isFileSaved = false;
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Video already saved to sdcard..",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        instagramBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isClicked)
                    return;
                isClicked = true;

                v.postDelayed(new Runnable() {
                    public void run() {
                        isClicked = false;
                    }
                }, 1000);

                // The network check comes before the install check, so offline users see the
                // connection message even without the app.
                if (isConnectedToInternet()) {

                    File file = new File(filename);
                    Uri uri = Uri.fromFile(file);

                    // verificaInstagram checks only whether the package is installed, not whether
                    // it can receive the share.
                    if (verificaInstagram()) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // Setting the package sends the intent straight to that app, with no
                        // chooser shown.
                        share.setPackage("com.instagram.android");
                        startActivity(share);
                    } else {
                        Toast.makeText(Videosharekit.this,
                                "Please install Instagram App to share the video...", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Videosharekit.this, "Please Check Internet Connection..",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        sharebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isClicked)
                    return;
                isClicked = true;

                v.postDelayed(new Runnable() {
                    public void run() {
                        isClicked = false;
                    }
                }, 1000);

                // The file Uri is built on every tap but used only on the pre-API-23 branch below.
                File file = new File(filename);
                Uri uri = Uri.fromFile(file);

                String appName = getApplicationName(context);

                try {
                    if (isConnectedToInternet()) {
                        // API 23 and above use the Uri from the media scan, while older versions
                        // use the file Uri built from the path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/*");

                            share.putExtra(Intent.EXTRA_SUBJECT, appName);
                            share.putExtra(Intent.EXTRA_STREAM, absoluteUri);
                            share.putExtra(Intent.EXTRA_TEXT,
                                    "Enjoy the video.");
                            // The chooser has an empty title, so the system chooser shows no
                            // caption of its own.
                            startActivity(Intent.createChooser(share, ""));

                        } else {

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/*");

                            share.putExtra(Intent.EXTRA_SUBJECT, appName);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_TEXT,
                                    "Enjoy the video.");
                            startActivity(Intent.createChooser(share, ""));
                        }
                    } else {
                        Toast.makeText(Videosharekit.this, "Please Check Internet Connection..",
                                Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which maps to
     * false.
     */
    private boolean verificaInstagram() {
        boolean instagramInstalado;
        try {
            getPackageManager().getApplicationInfo("com.instagram.android", 0);
            instagramInstalado = true;
        } catch (PackageManager.NameNotFoundException exception) {
            instagramInstalado = false;
        }
        return instagramInstalado;
    }

    /**
     * Binds the views used by onCreate; must run after setContentView.
     */
    private void initcontent() {

        sharebutton = (Button) findViewById(R.id.share);
        savebutton = (Button) findViewById(R.id.save);
        webView = (WebView) findViewById(R.id.webView);
        instagramBtn = (Button) findViewById(R.id.instagram);
    }

    /**
     * Same installed check as verificaInstagram, but for any package name passed in, through
     * getPackageInfo with activity data requested.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    public static String getApplicationName(Context context) {
        // Loads the application label from the manifest through the package manager and casts it
        // to String.
        return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /**
     * Returns true at the first network reported as CONNECTED; unlike the copy in
     * VideoWithNativeAd, exceptions here are dropped without printing.
     */
    private boolean isConnectedToInternet() {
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
        }
        return false;
    }

    /**
     * Same binding as VideoWithNativeAd.inflateAd: the media view is full width, with its height
     * scaled by the cover image's aspect ratio and capped at a third of the screen height. A 720
     * px wide screen with a 1200x628 cover gives 0.6 * 628 = 376.8, so 376, below the cap of 1280
     * / 3 = 426.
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
                Math.min(
                        (int) ((double) screenWidth / imageWidth * imageHeight),
                        screenHeight / 3));
        nativeAdMedia.setLayoutParams(layoutParams);

        nativeAdMedia.setNativeAd(nativeAd);

        // Registration is the last step, after all content is bound.
        nativeAd.registerViewForInteraction(view);
    }

    private void showNativeAd() {
        // Uses the share-screen constant, and is created before the ad request so onError can call
        // refreshAd on it.
        admobAdsObject = new AdmobAds(context, nativeAdContainer,
                AdUtils.newAdmob_share);

        nativeAd = new NativeAd(this, nativeAd2);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                admobAdsObject.refreshAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Ignores load callbacks for an ad object that is not the current one.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

                nativeAdContainer
                        .setBackgroundResource(R.drawable.fb_native_ad_bg);

                // Unbinds the ad from any earlier view before it is attached to the freshly
                // inflated layout.
                nativeAd.unregisterView();

                // inflate with a non-null root attaches the layout to nativeAdContainer and
                // returns the container itself, which is why the cast to LinearLayout holds.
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

                // Returning false lets touches fall through to the normal click handling.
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

    void displayNativeAd() {

        // The container and inflater must be set before showNativeAd, because its load callback
        // uses both.
        nativeAdContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);

        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        showNativeAd();
    }

    private void actionView(String url) {
        // Offline, no intent is sent and only a message is shown.
        if (isConnectedToInternet()) {

            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // An exception here, such as ActivityNotFoundException when no app handles the
                // URL, is printed and otherwise ignored.
                startActivity(i);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    "Please Check Internet Connection..", Toast.LENGTH_SHORT)
                    .show();

        }
    }

    public void GetUriFromPath() {

        File file = new File(filename);
        // The scan runs asynchronously, so absoluteUri is filled in some time after onCreate
        // returns and may still be null on an early share tap.
        MediaScannerConnection.scanFile(context, new String[]{file.toString()},
                null, new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        // uri is null when the scan failed
                        System.out.println("------------------------------->"
                                + uri);
                        absoluteUri = uri;
                    }
                });

    }

}
