/*
 * Runs the launch screen of a video app. The user picks a local video, the app checks it with
 * MediaMetadataRetriever, and it passes the video's file path to the VideoSquare screen. Around
 * that flow, the screen shows AdMob interstitials, a Facebook native ad and a three-column grid of
 * promoted apps, which a background AsyncTask fetches as JSON. onCreate sets everything up: the
 * loading interstitial covers the screen, and only when it closes or fails does handleFcmIntent
 * read any push-notification extras and show the promo dialog. The pickAllowed flag and the start
 * button's enabled state stop a second picker from launching; onResume resets them. The same JSON
 * fills dialogApps, which becomes exitApps for the exit dialog shown on back press.
 */
package com.evnonex.videosquare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.evnonex.videosquare.fcm.AppInstalledReciever;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CrossPromoAdapter;
import unnamed.CrossPromoApp;
import unnamed.CrossPromoGridAdapter;
import unnamed.FallbackAdView;
import unnamed.FcmConstants;
import unnamed.MediaPathUtils;
import unnamed.RecyclerItemClickListener;

/**
 * Only one instance is kept per task: an instance that is not the task root finishes inside
 * onCreate before any ads, views or receivers are set up.
 */
public class CrossPromoMainActivity extends AppCompatActivity {

    /**
     * Both entries must be granted before the picker opens; requestVideoPick checks index 0 and
     * index 1 separately.
     */
    private static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * parseApps fills this from the "item_array_dialog" entries on the AsyncTask worker thread.
     * showApps then assigns the same list object to exitApps.
     */
    ArrayList<CrossPromoApp> dialogApps = new ArrayList<>();
    private Context appContext;
    private LayoutInflater inflater;
    private LinearLayout nativeAdContainer;
    private NativeAd fbNativeAd;
    private LinearLayout adUnitView;
    private AdChoicesView adChoicesView;
    private boolean enabledFlag = false;
    private int retryCount = 0;
    /**
     * Created in loadNativeAd with the native ad container, and shown only from the native ad's
     * onError callback.
     */
    private FallbackAdView nativeAdFallback = null;
    RecyclerView exitRecycler;
    LinearLayoutManager exitLayoutManager;
    CrossPromoAdapter exitAdapter;

    String ownPackageName = "com.example.abc";
    /**
     * Set from the launching intent or from onNewIntent. The FCM dialog uses it to build the store
     * link and the analytics item id, and it is also saved to preferences.
     */
    String appPackageNameFromFCM = null;
    String imageUrlFromFCM = null;

    // Variables for the cross promo app store
    RecyclerView crossPromoRecycler;
    CrossPromoGridAdapter crossPromoAdapter;

    private FirebaseAnalytics analytics;
    /**
     * loadingAd is shown as soon as it loads at startup; resumeAd is shown when the user comes
     * back to a stopped activity.
     */
    private InterstitialAd loadingAd, resumeAd;
    private RelativeLayout adLoadingLayout;
    /**
     * onRestart sets this when resumeAd is already loaded, and onResume reads it to decide whether
     * to show resumeAd.
     */
    private boolean pendingResumeAd;

    /**
     * Pixel sizes of the default display, read once in onCreate; they size the loading overlay and
     * the FCM dialog image.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * The duration comes back from metadata as text in milliseconds and is parsed into durationMs.
     * durationSec is whole seconds, so "2500" gives 2 and anything under 1000 ms gives 0, which is
     * rejected as unsupported.
     */
    private String durationText;
    private long durationMs;
    private int durationSec;

    private InterstitialAd pickAd;
    /**
     * Both levels are set to SDK_INT in onCreate and compared with HONEYCOMB to decide whether the
     * picker intent gets EXTRA_LOCAL_ONLY.
     */
    private int pickApiLevel;
    private int mediaApiLevel;

    /**
     * Cleared whenever the picker is launched and set again in onResume, so only one picker
     * request is in flight at a time.
     */
    private boolean pickAllowed = true;
    /**
     * Used for both startActivityForResult and the permission request; those results arrive
     * through separate callbacks, so sharing the value 100 does not collide.
     */
    private int pickRequestCode = 100;
    String videoPath;
    /**
     * Registered at the end of onCreate for package-added and package-install broadcasts, and
     * unregistered in onDestroy.
     */
    AppInstalledReciever installReceiver;
    AdRequest adRequest;

    /**
     * Starts empty and is replaced by dialogApps only after a successful fetch. Back press shows
     * the exit dialog only while this is non-empty.
     */
    ArrayList<CrossPromoApp> exitApps;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws; this is why the no-title and fullscreen setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_bar_main_cross_promo);

        // When the activity is launched on top of an existing task, this instance finishes and
        // returns, so nothing below runs. onDestroy still runs later, and its unregisterReceiver
        // call throws because nothing was registered; that method catches the exception.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // The built policy has no detect calls, so it turns off every VM-level StrictMode check
        // for the process, replacing any policy set earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        appContext = this;

        // AdMob
        pickAd = new InterstitialAd(this);
        // This interstitial is shown only after a valid video has been picked, in
        // onActivityResult.
        pickAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adRequest = new AdRequest.Builder().build();
        pickAd.loadAd(adRequest);

        // An interstitial can be shown only once, so closing it starts a new load that is ready
        // for the next pick.
        pickAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                reloadPickAd();
            }
        });

        reloadPickAd();
        // Both API-level fields hold the same value; the picker code in requestVideoPick and in
        // onRequestPermissionsResult each reads one of them.
        pickApiLevel = mediaApiLevel = Build.VERSION.SDK_INT;

        resumeAd = new InterstitialAd(this);
        resumeAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        resumeAd.loadAd(adRequest);

        //Getting the screen sizes
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The metrics are in pixels and are stored in the public fields, so later layout code does
        // not query the display again.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        exitApps = new ArrayList<>();
        appContext.getSharedPreferences("nativeAd_pref", Context.MODE_PRIVATE).getString("nativeAd_pref", "disabled");
        //Native Ad
        nativeAdContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
        // onAdLoaded uses this inflater to inflate the native ad layout into nativeAdContainer.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Offline layout: the promo grid, native ad and normal start button are hidden, the
        // start_new button is shown, and the collapsing header is stretched to the full screen
        // height with the full background.
        if (!isNetworkAvailable()) {

            findViewById(R.id.trMorerelative).setVisibility(View.GONE);
            findViewById(R.id.recycler_view_crosspromtion).setVisibility(View.GONE);
            findViewById(R.id.start_new).setVisibility(View.VISIBLE);
            findViewById(R.id.start).setVisibility(View.GONE);
            findViewById(R.id.nativeAdContainer).setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = findViewById(R.id.collapsingLayout).getLayoutParams();
            // Setting the header height to the display height in pixels makes the header fill the
            // screen when there is nothing below it to show.
            layoutParams.height = appContext.getResources().getDisplayMetrics().heightPixels;
            findViewById(R.id.collapsingLayout).setLayoutParams(layoutParams);
            findViewById(R.id.collapsingLayout).setBackgroundResource(R.drawable.test_bg);

            final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout
                    .getLayoutParams();
            // A fresh Behavior is installed so that getBehavior returns a non-null instance; the
            // layout may not have created one yet at this point.
            params.setBehavior(new AppBarLayout.Behavior() {});

            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();

            // canDrag returns false, so touches on the app bar cannot drag or collapse the
            // stretched header.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });


        } else {
            // Online layout: the native ad starts loading and the grid and normal start button
            // become visible. The grid stays empty until AppListTask delivers a list.
            loadNativeAd();
            findViewById(R.id.nativeAdContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.start_new).setVisibility(View.GONE);
            findViewById(R.id.start).setVisibility(View.VISIBLE);
            findViewById(R.id.trMorerelative).setVisibility(View.VISIBLE);
            findViewById(R.id.collapsingLayout).setBackgroundResource(R.drawable.test_bg_half);
            findViewById(R.id.recycler_view_crosspromtion).setVisibility(View.VISIBLE);

        }

        // Used only when the FCM dialog image is tapped, to log a SELECT_CONTENT event.
        analytics = FirebaseAnalytics.getInstance(this);

        // The full-screen overlay stays up until the loading interstitial is closed or fails to
        // load; both callbacks then call handleFcmIntent.
        loadLoadingAd();

        // The button is disabled for 1000 ms so that a quick double tap triggers only one
        // requestVideoPick call.
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);

                requestVideoPick();
            }
        });

        // Same handler as the start button; start_new is the button shown in the offline layout.
        findViewById(R.id.start_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);

                requestVideoPick();
            }
        });

        //Fetching the list of Cross Promo Apps
        new AppListTask().execute();

        // Package-added broadcasts carry a package: URI as their data. A filter that declares no
        // data scheme would not match them, so the "package" scheme is required.
        installReceiver = new AppInstalledReciever();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);
    }

    /**
     * When both permissions are held, or the device does not need runtime permissions, the picker
     * launches here. Otherwise permissions are requested, and onRequestPermissionsResult launches
     * the picker if the user grants them.
     */
    private void requestVideoPick() {

        if (pickAllowed) {
            if (hasPermission(storagePermissions[0]) && hasPermission(storagePermissions[1])) {
                if (pickAllowed) {
                    // The flag and the disabled button block further taps until onResume runs
                    // after the picker returns.
                    pickAllowed = false;
                    findViewById(R.id.start).setEnabled(false);

                    // ACTION_PICK on external video content lets the user choose from the device's
                    // video collection. On API 11 and above, EXTRA_LOCAL_ONLY asks for items
                    // already stored on the device.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    if (mediaApiLevel >= Build.VERSION_CODES.HONEYCOMB)
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                    startActivityForResult(intent, pickRequestCode);
                }
            } else {
                // Request code 100 is the value onRequestPermissionsResult checks before opening
                // the picker.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            }
        }
    }

    /**
     * Builds a fresh request and loads it into pickAd. It is called at startup and from
     * onAdClosed, so a shown ad is replaced by a new one.
     */
    public void reloadPickAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        pickAd.loadAd(adRequest);
    }

    /**
     * Before API 23, permissions are granted at install time, so this returns true without asking
     * the system.
     */
    private boolean hasPermission(String permission) {
        return !requiresRuntimePermission() || ActivityCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean requiresRuntimePermission() {
        // LOLLIPOP_MR1 is API 22, so this is true from API 23 (Marshmallow) onwards, where storage
        // permissions are granted at runtime.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The picker opens only when the request came from requestVideoPick and the first
        // requested permission (write) was granted; on a denial nothing happens and the user can
        // tap again.
        if (requestCode == 100 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            pickAllowed = false;
            findViewById(R.id.start).setEnabled(false);

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            if (pickApiLevel >= Build.VERSION_CODES.HONEYCOMB)
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            startActivityForResult(intent, pickRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == pickRequestCode) {
                if (intent != null) {
                    Uri vidUri = intent.getData();
                    videoPath = MediaPathUtils.getPath(appContext, vidUri);

                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(videoPath);
                    // getFrameAtTime takes microseconds, so 1000L asks for the frame at 1 ms; a
                    // null result means no frame could be decoded.
                    Bitmap thumb = metaRetriever.getFrameAtTime(1000L);
                    durationText =
                            metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    metaRetriever.release();
                    // parseInt throws on a null or non-numeric duration. The catch below turns
                    // that, like a null path from MediaPathUtils, into the "corrupted file" toast.
                    durationMs = Integer.parseInt(durationText);
                    durationSec = (int) (durationMs / 1000);
                    if ((vidUri == null) || (durationSec == 0) || (thumb == null)) {
                        Toast.makeText(getApplicationContext(), "video not supported...", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The editor receives the file path string under the "videoPath" extra,
                        // not the content URI.
                        Intent editorIntent = new Intent(CrossPromoMainActivity.this, VideoSquare.class);
                        editorIntent.putExtra("videoPath", videoPath);
                        startActivity(editorIntent);

                        // The pick interstitial is shown right after the editor launch only when
                        // it has finished loading; otherwise the pick goes ahead with no ad.
                        if (pickAd.isLoaded())
                            pickAd.show();
                    }
                }
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "corrupted file...", Toast.LENGTH_LONG).show();
        }
        // Every path reaches this call except the early return for an unsupported video.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The fallback view is created first so onError can show it. The native ad is then requested,
     * and the listener fills the container once the ad arrives.
     */
    private void loadNativeAd() {
        nativeAdFallback = new FallbackAdView(appContext, nativeAdContainer, FcmConstants.FALLBACK_MESSAGE);
        fbNativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        fbNativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("facebook", "adError:" + adError.getErrorMessage() + adError.getErrorCode());
                nativeAdFallback.show();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A callback for an ad other than the current fbNativeAd only hides the container
                // and leaves it unfilled.
                if (fbNativeAd == null || fbNativeAd != ad) {
                    nativeAdContainer.setVisibility(View.INVISIBLE);

                    return;
                }
                // Setting a round rect body for NativeAd
                nativeAdContainer.setBackgroundResource(R.drawable.fb_native_ad_bg);
                // Unregister last ad
                fbNativeAd.unregisterView();

                // Add the Ad view into the ad container.
                adUnitView = (LinearLayout) inflater.inflate(R.layout.ad_unit_new, nativeAdContainer);

                // Fill the inflated view with the ad content
                bindNativeAd(fbNativeAd, adUnitView, appContext);
                LinearLayout adChoiceNSponsorLayout = (LinearLayout) adUnitView.findViewById(R.id.adChoiceNSponsorLayout);

                // The AdChoices view is created once and placed first in the sponsor row; later
                // loads keep the existing one.
                if (adChoicesView == null) {
                    adChoicesView = new AdChoicesView(appContext, fbNativeAd, true);
                    adChoiceNSponsorLayout.addView(adChoicesView, 0);
                }

                // Both branches return false, so every touch goes on to the ad SDK's normal click
                // handling.
                fbNativeAd.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                            return false;
                        }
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
        fbNativeAd.loadAd();
    }

    /**
     * Fills title, body, call-to-action and icon from the ad. The media view gets the full screen
     * width, and its height follows the cover image's aspect ratio, capped at a quarter of the
     * screen height. The whole view is then registered for clicks.
     */
    public static void bindNativeAd(final NativeAd ad, View view, Context appContext) {
        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = (ImageView) view.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) view.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) view.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = (MediaView) view.findViewById(R.id.nativeAdMedia);
        Button nativeAdCallToAction = (Button) view.findViewById(R.id.nativeAdCallToAction);

        // Set the Text.
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(ad.getAdTitle());
        nativeAdBody.setText(ad.getAdBody());

        // Download and display the ad icon.
        NativeAd.Image adIcon = ad.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Download and display the cover image.
        NativeAd.Image adCoverImage = ad.getAdCoverImage();

        int imgWidth = adCoverImage.getWidth(), imgHeight = adCoverImage.getHeight();

        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels, screenHeight = outMetrics.heightPixels;

        // Example: on a 1080x1920 screen with a 1200x628 cover, 1080/1200*628 = 565.2, which casts
        // to 565. The cap is 1920/4 = 480, so the media view is 1080x480.
        int neededHeight = (int) ((double) screenWidth / imgWidth * imgHeight);
        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
                Math.min(neededHeight, screenHeight / 4)));
        nativeAdMedia.setNativeAd(ad);

        ad.registerViewForInteraction(view);
    }

    /**
     * Offline, the user gets a toast and no intent is sent. Online, any exception from
     * startActivity, such as no app able to open the URL, is printed and otherwise ignored.
     */
    private void openUrl(String url) {
        if (isNetworkAvailable()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Please Check Internet Connection..", Toast.LENGTH_SHORT)
                    .show();

        }

    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager, a null
     * array or any exception all give false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo[] netInfo = connManager.getAllNetworkInfo();

                if (netInfo != null)
                    for (NetworkInfo ni : netInfo) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) return true;
                    }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Raises the loading overlay to full screen height and requests the loading interstitial. The
     * ad is shown as soon as it loads. On close or on load failure, the overlay is hidden and
     * handleFcmIntent runs, so a notification dialog never appears under the startup ad.
     */
    private void loadLoadingAd() {
        adLoadingLayout = (RelativeLayout) findViewById(R.id.ad_loading_layout);
        adLoadingLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = adLoadingLayout.getLayoutParams();
        layoutParams.height = screenHeight;
        adLoadingLayout.setLayoutParams(layoutParams);

        loadingAd = new InterstitialAd(this);
        loadingAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadingAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adLoadingLayout.setVisibility(View.GONE);
                handleFcmIntent();
                // After the ad closes, the "more apps" section is shown whatever the network
                // state; the failure path below shows it only when online.
                findViewById(R.id.trMorerelative).setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adLoadingLayout.setVisibility(View.GONE);
                if(isNetworkAvailable()){
                    findViewById(R.id.trMorerelative).setVisibility(View.VISIBLE);
                }
                handleFcmIntent();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    // onStop sets loadingAd to null, so an ad that finishes loading after the
                    // activity has stopped is not shown.
                    if ((loadingAd != null) && loadingAd.isLoaded())
                        loadingAd.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        loadingAd.loadAd(adRequest);
    }

    /**
     * Reads the package name and image URL extras from the launching intent. The dialog is shown
     * and the package name saved only when both extras are present; the log line runs either way.
     */
    void handleFcmIntent() {

        //*Check for app is opened from push notification and show dialog*//
        Intent intent = getIntent();
        if (intent != null) {
            appPackageNameFromFCM = intent.getStringExtra(FcmConstants.EXTRA_PACKAGE_NAME);
            imageUrlFromFCM = intent.getStringExtra(FcmConstants.EXTRA_IMAGE_URL);

            if ((appPackageNameFromFCM != null) && (imageUrlFromFCM != null)) {
                showFcmDialog();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(FcmConstants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appPackageNameFromFCM", appPackageNameFromFCM);
                editor.apply();
            }
        }
        Log.d("onCreate", "appPackageUrlFromFCM: " + appPackageNameFromFCM);
    }


    /**
     * Builds a full-screen, transparent dialog that shows the pushed image. Tapping the image
     * opens the store page for the pushed package, closes the dialog and logs an analytics event.
     */
    void showFcmDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.FCMDialogAnimation;
        dialog.setContentView(R.layout.launch_fcm_dialog);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The later call wins, so the back key can dismiss this dialog.
        dialog.setCancelable(true);

        final ImageView close = (ImageView) dialog.findViewById(R.id.ad_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        FrameLayout dialogLayout = (FrameLayout) dialog.findViewById(R.id.layoutContainer_dialog);
        dialogLayout.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.image);
        // The image is 90% of the screen width wide and one screen width tall; with a width of
        // 1080 that is 1080 - 108 = 972 by 1080 pixels.
        imageView.getLayoutParams().width = screenWidth - screenWidth / 10;
        imageView.getLayoutParams().height = screenWidth;

        try {
            if (imageUrlFromFCM != null) {
                // The NO_CACHE and NO_STORE policies make Picasso skip reading and writing both
                // its memory and network caches, so the image is fetched again every time. The
                // close button is made visible on success and on error alike.
                Picasso.with(this).load(imageUrlFromFCM).resize(screenWidth - screenWidth / 10, screenWidth)
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.error)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(imageView, new Callback() {

                            @Override
                            public void onSuccess() {

                                close.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {

                                close.setVisibility(View.VISIBLE);
                            }
                        });
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageNameFromFCM)));
                    dialog.dismiss();
                    try {
                        // Logs SELECT_CONTENT with the package as item id, so image taps can be
                        // counted per promoted app.
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, appPackageNameFromFCM);
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "clicked");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.show();

    }

    /**
     * Handles an intent delivered to the already-running instance. A "type" extra equal to "test
     * type" shows its "message" as a toast. With both FCM extras present, the package is saved and
     * the dialog is shown at once, without waiting for any ad.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("type") && (extras.getString("type").equals("test type"))) {
                String msg = extras.getString("message");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }

            appPackageNameFromFCM = intent.getStringExtra(FcmConstants.EXTRA_PACKAGE_NAME);
            imageUrlFromFCM = intent.getStringExtra(FcmConstants.EXTRA_IMAGE_URL);

            Log.d("onNewIntent", "appPackageNameFromFCM: " + appPackageNameFromFCM);

            if ((appPackageNameFromFCM != null) && (imageUrlFromFCM != null)) {

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(FcmConstants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appPackageNameFromFCM", appPackageNameFromFCM);
                editor.apply();
                showFcmDialog();
            }
        }
    }

    /**
     * Setting loadingAd to null stops a late onAdLoaded from showing the startup ad once the
     * screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        loadingAd = null;
        adLoadingLayout.setVisibility(View.GONE);
    }


    /**
     * Declared as an inner class so the worker thread can fill the activity's dialogApps list and
     * the result step can reach the activity's views.
     */
    @SuppressLint("StaticFieldLeak")
    public class AppListTask extends AsyncTask<Void, Void, ArrayList<CrossPromoApp>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<CrossPromoApp> doInBackground(Void... params) {
            // Runs on a worker thread and returns null when the download or the parse fails.
            return fetchApps();
        }

        @Override
        protected void onPostExecute(ArrayList<CrossPromoApp> apps) {
            // Runs on the main thread, so showApps can touch the RecyclerView.
            showApps(apps);
        }

        /**
         * A null or empty list leaves the grid empty and exitApps unchanged. Otherwise a
         * three-column grid is built, and tapping an item opens that app's web store page through
         * openUrl.
         */
        protected void showApps(final ArrayList<CrossPromoApp> apps) {
            super.onPostExecute(apps);

            if ((apps != null) && (apps.size() > 0)) {
                // After this assignment, exitApps and dialogApps refer to the same list object.
                if ((dialogApps != null) && (dialogApps.size() > 0))
                    exitApps = dialogApps;

                crossPromoRecycler = (RecyclerView) findViewById(R.id.recycler_view_crosspromtion);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(CrossPromoMainActivity.this, 3);
                crossPromoRecycler.setLayoutManager(gridLayoutManager);

                crossPromoAdapter = new CrossPromoGridAdapter(CrossPromoMainActivity.this, apps);
                crossPromoRecycler.setAdapter(crossPromoAdapter);
                crossPromoRecycler.addOnItemTouchListener(new RecyclerItemClickListener(CrossPromoMainActivity.this, new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        String packageName = apps.get(position).getAppPackage();
                        openUrl("https://play.google.com/store/apps/details?id=" + packageName);
                    }
                }));

            }
        }

        /**
         * Sends a GET with 10-second connect and read timeouts and reads the body line by line,
         * adding a newline after each line. The raw JSON is saved under "jsonstring" in the
         * "string" preferences before parsing. Any exception, including the one getInputStream
         * throws on an error status, gives null.
         */
        private ArrayList<CrossPromoApp> fetchApps() {
            ArrayList<CrossPromoApp> appArrayList = null;

            String jsonUrl = "https://cross-promo.example/mobilestores/cross_promo_videoapps/cross_promo_videoapps_firstscreen.json";

            try {
                URL url = new URL(jsonUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();

                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                connection.disconnect();
                String jsonString = builder.toString();
                SharedPreferences prefs = getSharedPreferences("string", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("jsonstring", jsonString);
                editor.apply();
                appArrayList = parseApps(jsonString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return appArrayList;
        }

        /**
         * Expects a top-level object with "item_array" and "item_array_dialog" arrays whose
         * entries carry app_name, app_package and icon_url. Entries whose package matches this
         * app's own package are skipped, so 5 grid entries with one self entry yield 4. A missing
         * key makes the method return null.
         */
        private ArrayList<CrossPromoApp> parseApps(String jsonData) {
            ArrayList<CrossPromoApp> appArrayList = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                JSONArray jsonArray = jsonObject.getJSONArray("item_array");

                for (int i = 0; i < jsonArray.length(); i++) {
                    CrossPromoApp crossPromoApp = new CrossPromoApp();

                    crossPromoApp.setAppName(jsonArray.getJSONObject(i).getString("app_name"));
                    crossPromoApp.setAppPackage(jsonArray.getJSONObject(i).getString("app_package"));
                    crossPromoApp.setIconUrl(jsonArray.getJSONObject(i).getString("icon_url"));

                    if (!jsonArray.getJSONObject(i).getString("app_package").equals(getPackageName())) {
                        appArrayList.add(crossPromoApp);
                    }

                }

                // The dialog entries are added straight to the activity's dialogApps list instead
                // of being returned.
                JSONArray jsonArrayFromDialog = jsonObject.getJSONArray("item_array_dialog");

                for (int i = 0; i < jsonArrayFromDialog.length(); i++) {
                    CrossPromoApp crossPromoApp = new CrossPromoApp();

                    crossPromoApp.setAppName(jsonArrayFromDialog.getJSONObject(i).getString("app_name"));
                    crossPromoApp.setAppPackage(jsonArrayFromDialog.getJSONObject(i).getString("app_package"));
                    crossPromoApp.setIconUrl(jsonArrayFromDialog.getJSONObject(i).getString("icon_url"));

                    if (!jsonArrayFromDialog.getJSONObject(i).getString("app_package").equals(getPackageName())) {
                        dialogApps.add(crossPromoApp);
                    }
                }

                return appArrayList;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        // The exit dialog appears only when online and promo apps were loaded; otherwise the
        // default back behaviour runs.
        if (isNetworkAvailable() && exitApps.size() > 0) {
            showExitDialog(exitApps);
        } else
            super.onBackPressed();
    }

    /**
     * Shows a full-screen dialog with a horizontal list of promoted apps. The yes button dismisses
     * the dialog and performs the normal back action, and tapping an app opens its store page
     * while the dialog stays open.
     */
    void showExitDialog(final ArrayList<CrossPromoApp> list) {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);

        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.exit_confirm_dialog_layout_crosspromotion);
        dialog.setCancelable(false);

        dialog.setCancelable(true);

        exitRecycler = (RecyclerView) dialog.findViewById(R.id.recycler);
        exitLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        exitAdapter = new CrossPromoAdapter(this, list);
        exitRecycler.setAdapter(exitAdapter);
        exitRecycler.setLayoutManager(exitLayoutManager);

        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Calling the superclass method directly skips this class's onBackPressed, which
                // would otherwise open the exit dialog again.
                CrossPromoMainActivity.super.onBackPressed();
            }
        });

        exitRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                String packageName = list.get(position).getAppPackage();
                openUrl("https://play.google.com/store/apps/details?id=" + packageName);
            }
        }));
        dialog.show();
    }

    @Override
    protected void onResume() {
        // Returning from the picker or the editor re-enables picking, so the start button works
        // again.
        pickAllowed = true;
        findViewById(R.id.start).setEnabled(true);
        super.onResume();

        // The resume interstitial is shown only when onRestart marked it and it is still loaded.
        if (pendingResumeAd && (resumeAd != null) && resumeAd.isLoaded())
            resumeAd.show();
    }

    /**
     * onRestart runs only when the activity comes back from the stopped state, never on its first
     * start, so the resume ad is never shown at launch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Mark the resume ad to be shown if it is ready
        if (resumeAd != null) {
            if (resumeAd.isLoaded()) {
                pendingResumeAd = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // For an instance that finished early in onCreate, adLoadingLayout is still null; the
            // exception is caught here.
            adLoadingLayout.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Throws IllegalArgumentException when the receiver was never registered, as happens
            // after the early finish in onCreate; the catch absorbs it.
            unregisterReceiver(installReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
