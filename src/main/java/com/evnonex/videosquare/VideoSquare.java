/*
 * Activity that shows a chosen video inside a square frame, lets the user paint that frame with a
 * picked colour, and renders a square copy of the video by running external ffmpeg processes with
 * argument lists built by the superclass. onCreate reads the video path from the launching intent,
 * sizes both frames to the screen width, copies a bundled overlay image into the temp folder, and
 * starts interstitial and native ad loading. A colour pick saves the frame's drawing cache over
 * that overlay PNG. The square button then runs RenderVideoTask, which extracts a frame, picks a
 * rotation filter, renders with progress parsed from ffmpeg's error stream, and opens a result
 * screen. The popup button, the popup's close button and the back key share popupVisible and the
 * enabled state of the square and colour buttons to open and close the native ad view.
 */
package com.evnonex.videosquare;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.androidffmpeg.FfmpegAndroid;
import com.facebook.android.VideoWithNativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The class registers itself for completion, prepared and click callbacks. Only the click callback
 * does any work, and it serves the popup ad button registered near the end of onCreate.
 */
public class VideoSquare extends FfmpegAndroid implements OnCompletionListener,
        OnPreparedListener, OnClickListener {
    private VideoView videoView;
    private Button squareButton, playButton, colourButton;
    Context context;
    private FrameLayout squareFrame;
    private FrameLayout childFrame;
    private Bitmap overlayBitmap;
    private RelativeLayout relativeLayout;
    /**
     * Read once in onCreate. Only the width is used, as both sides of the square frames.
     */
    private int screenWidth = 0, screenHeight = 0;
    /**
     * Pixel size of one decoded video frame, filled in onCreate before any render can start.
     */
    int frameHeight, frameWidth;
    private AdRequest adRequest;
    private AdRequest secondAdRequest;
    private InterstitialAd interstitialAd, secondInterstitialAd;
    private UnifiedNativeAd nativeAd;
    /**
     * Set once any native ad has arrived and never cleared. onClick builds the ad view only while
     * it is true.
     */
    boolean adLoaded;
    LinearLayout popupButton;
    LinearLayout popupContainer;
    Animation popupAnimation;
    /**
     * Points at tempDir plus the saved name and .png. For the name "overlay" this is the same file
     * copyOverlayAsset writes, so a colour pick replaces the bundled overlay.
     */
    File savedOverlayFile;
    /**
     * Cached API level, compared in processVideo to choose between a bounds check and rotation
     * metadata.
     */
    private int sdkVersion;
    Display display;
    ImageView popupImageView;
    private String videoPath;
    /**
     * Set by finishRender after each successful render. A later run that exits early returns it
     * instead of the source path.
     */
    private String outputPath;
    /**
     * Set once a frame extraction exits cleanly, and never reset. Together with outputPath it
     * decides what processVideo returns on its early exits.
     */
    boolean rendered = false;
    /**
     * True while the ad popup is open. onClick ignores every tap while it is set, and the close
     * button and the back key both reset it.
     */
    private boolean popupVisible = false;


    String lastMessage = "";
    private String scaledImagePath = Environment.getExternalStorageDirectory()
            + "/scaledImage.png";
    /**
     * Rendered videos are written here, each named by the Unix time in seconds.
     */
    private String videoSquareDir = Environment.getExternalStorageDirectory()
            + "/VideoSquare/";
    private String imageVideoPath = Environment.getExternalStorageDirectory()
            + "/imageVideo.mp4";
    private String rotateVideoPath = Environment.getExternalStorageDirectory()
            + "/rotateVideo.mp4";
    private String imageFramePath = Environment.getExternalStorageDirectory()
            + "/imageVideo.png";
    private String scalingVideoPath = Environment.getExternalStorageDirectory()
            + "/scalingVideo.mp4";
    /**
     * Working folder for overlay.png and the extracted videoFrame.png. onCreate creates it before
     * copyOverlayAsset writes into it.
     */
    private String tempDir = Environment.getExternalStorageDirectory()
            .toString() + "/VideoSquare/temp";

    /**
     * requestWindowFeature has to run before setContentView, because the window rejects feature
     * requests once content is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videosquare);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both folders must exist before copyOverlayAsset opens its output stream. Otherwise the
        // FileOutputStream throws, the catch only logs, and no default overlay is written.
        ensureDirectory(videoSquareDir);
        ensureDirectory(tempDir);
        lastMessage = "";
        try {
            copyOverlayAsset();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Display.getHeight and getWidth give the size of the default display in pixels.
        display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
        context = this;
        sdkVersion = Build.VERSION.SDK_INT;

        videoView = (VideoView) findViewById(R.id.ipVideoView);
        squareButton = (Button) findViewById(R.id.squareBtn);
        playButton = (Button) findViewById(R.id.play);
        squareFrame = (FrameLayout) findViewById(R.id.frameLayout1);
        colourButton = (Button) findViewById(R.id.colourPickerBtn);
        relativeLayout = (RelativeLayout) findViewById(R.id.relative2);
        childFrame = (FrameLayout) findViewById(R.id.childRelLayout);

        //set height and width for square frame
        squareFrame.getLayoutParams().width = screenWidth;
        // Both frames get the screen width as their height as well, so the captured overlay is
        // width by width pixels; for example, 1080 wide gives 1080 by 1080.
        squareFrame.getLayoutParams().height = screenWidth;
        childFrame.getLayoutParams().width = screenWidth;
        childFrame.getLayoutParams().height = screenWidth;
        // get video url from previous activity.
        Intent intent = getIntent();
        if (intent != null) {
            videoPath = intent.getStringExtra("videoPath");
        }
        // With no path, the video view gets no source and no listeners. With one, a MINI_KIND
        // thumbnail is shown as the background until playVideo clears it.
        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
            videoView.requestFocus();
            playButton.setVisibility(View.VISIBLE);

            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            Drawable d = new BitmapDrawable(getResources(), thumb);
            videoView.setBackground(d);

            // VideoView keeps only one completion listener, so this registration is replaced later
            // in onCreate by the listener that shows the play button again.
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
        }
        //Interstitial ads codes
        adRequest = new AdRequest.Builder().build();
        secondAdRequest = new AdRequest.Builder().build();
        // Each interstitial starts loading at once and queues a new load whenever it is closed.
        initFirstInterstitial();
        initSecondInterstitial();
        // get frame height and width.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        // The retriever decodes one frame only to learn the video's pixel size. getFrameAtTime
        // with no argument returns a frame the retriever picks as representative.
        media.setDataSource(videoPath);
        Bitmap videoImage = media.getFrameAtTime();

        frameHeight = videoImage.getHeight();
        frameWidth = videoImage.getWidth();
        // release() declares IOException from API 29 on.
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The button hides while the video plays, and the completion listener registered below
        // shows it again.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.INVISIBLE);
                playVideo();

            }
        });
        squareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Playback pauses and the button is locked for 500 ms, so a quick double tap
                // cannot start a second RenderVideoTask inside that half second.
                videoView.pause();
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);
                // The task takes no arguments; it reads videoPath from the activity and the
                // overlay from the temp folder.
                new RenderVideoTask().execute();

            }


        });
        colourButton.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(final View v) {
                // Same 500 ms lock as the square button, so one quick double tap opens only one
                // picker.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);
                showColorPicker();

            }
        });
        // This replaces the activity registered above, so the activity's own onCompletion is never
        // called by this view.
        videoView.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);

            }
        });

        // initialize mobile ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The popup button holds the pulsing ad icon, and the container later receives the
        // inflated native ad view.
        popupButton = (LinearLayout) findViewById(R.id.popupButton);
        popupContainer = (LinearLayout) findViewById(R.id.layoutContainer);
        popupAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
        popupImageView = (ImageView) findViewById(R.id.popUpImageView);

        //set icons size (width and height)
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_ads );
        // The icon view is 80% of the drawable's width on both sides. For example, a 96 px wide
        // icon gives 76 by 76 px after the int cast; the height also uses the width, so the view
        // stays square.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = (int) (icon.getWidth()*0.8);//set image width
        layoutParams.height = (int) ((icon.getWidth()*0.8));//set image height
        popupImageView.setLayoutParams(layoutParams);

        // The container stays hidden until the popup button is tapped.
        popupContainer.setVisibility(View.INVISIBLE);
        popupButton.setOnClickListener(this);
        // The pulse repeats until onClick cancels and resets it.
        popupAnimation.setRepeatCount(Animation.INFINITE);
        // Native ad loading starts only with a connected network; from then on loadNativeAd
        // retries itself after each failure.
        if (isNetworkConnected()) {
            loadNativeAd();
        }
    }

    /**
     * The dialog opens with green selected. On OK, the square frame takes the chosen colour and
     * captureSquare writes the frame to disk as the overlay; Cancel changes nothing.
     */
    public void showColorPicker() {
        AmbilWarnaDialog picker = new AmbilWarnaDialog(this,
                Color.GREEN, new AmbilWarnaDialog.OnAmbilWarnaListener() {

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // use the returned value color here
                try {
                    squareFrame.refreshDrawableState();
                    squareFrame.setBackgroundColor(color);
                    squareFrame.setDrawingCacheEnabled(true);
                    squareFrame.getDrawingCache();
                    // captureSquare reads the drawing cache of this same frame, so the colour has
                    // to be set before the call.
                    captureSquare();


                } catch (Exception e) {
                    // Any exception while painting or saving shows only an empty toast.
                    Toast.makeText(getApplicationContext(), "",
                            Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // User cancelled the dialog
                // Do nothing
            }
        });

        picker.show();
    }

    protected void captureSquare() {

        childFrame.setBackground(null);
        // The square frame is found again through the relative layout, and its drawing cache
        // bitmap becomes overlayBitmap. It is saved as "overlay", the name processVideo reads from
        // tempDir.
        View framelayout = relativeLayout
                .findViewById(R.id.frameLayout1);
        framelayout.setDrawingCacheEnabled(true);
        overlayBitmap = framelayout.getDrawingCache();


        // PNG is lossless, so the quality value 100 has no effect on the output.
        saveOverlay("overlay", 100, overlayBitmap);
    }

    // Save overlay...
    public boolean saveOverlay(String fileName, int quality,
                               Bitmap overlayBitmap) {

        // The folder is created again in case it was removed. The result is false only when
        // creating, writing or closing the file throws an IOException.
        new File(tempDir).mkdirs();
        try {
            savedOverlayFile = new File(tempDir, fileName + ".png");
            FileOutputStream fos = new FileOutputStream(savedOverlayFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // A null bitmap makes compress throw NullPointerException. That exception is caught
            // here, so the file is left as opened and the method still returns true.
            try {

                overlayBitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
            } catch (NullPointerException ne) {
            }

            bos.close();

            // Add to gallery
            MediaScannerConnection.scanFile(this,
                    new String[]{savedOverlayFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            // After the media scan is requested, the bitmap reference and the frame's drawing
            // cache are dropped, so the next capture builds a fresh cache with the current colour.
            releaseOverlay();

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no bitmap is held. Otherwise it clears the reference, destroys the square
     * frame's drawing cache and asks the VM to collect garbage.
     */
    private void releaseOverlay() {
        if (overlayBitmap != null) {
            overlayBitmap = null;
            squareFrame.clearDisappearingChildren();
            squareFrame.destroyDrawingCache();
            System.gc();
        }
    }

    /**
     * Copies the raw overlay resource into tempDir/overlay.png in 1 KB chunks, so a render has an
     * overlay even before any colour is picked. The file is overwritten on every onCreate.
     */
    private void copyOverlayAsset() throws IOException {
        InputStream in = getResources().openRawResource(R.raw.overlay);
        OutputStream out = new FileOutputStream(tempDir + "/overlay.png");
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.flush();
        out.close();
        in.close();
    }

    // playing videos
    private void playVideo() {
        // A new controller is attached and the path is set again on each call, so every tap on
        // play reopens the video from its start.
        MediaController mediaController = new MediaController(context);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(videoPath);
        // Replaces the thumbnail background set in onCreate so the playing video is visible.
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.start();
    }

    /**
     * suspend releases the player's resources. Any exception is only logged, so the pause itself
     * still completes.
     */
    protected void onPause() {
        super.onPause();
        try {
            videoView.suspend();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback is stopped whenever the activity leaves the screen. A failure here is logged and
     * does not stop the lifecycle call.
     */
    public void onStop() {
        super.onStop();
        try {
            videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Required by OnCompletionListener. The video view reports completion to the listener set
     * later in onCreate instead.
     */
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Sends a scan broadcast for one file, so the media store picks up what is now at that path.
     */
    private void scanMediaFile(String path) {
        Intent scanFileIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        scanFileIntent.setData(uri);
        sendBroadcast(scanFileIntent);
    }


    /**
     * Resumes playback and re-enables both buttons. If the popup is open and a network is present,
     * it closes the popup, requests a new native ad and returns without leaving. If the popup is
     * hidden, normal back handling runs. In every non-returning case, the second interstitial is
     * shown if loaded and frame and overlay files at the storage root are deleted.
     */
    @Override
    public void onBackPressed() {

        if (!this.videoView.isPlaying()) {
            this.videoView.start();
        }
        squareButton.setEnabled(true);
        colourButton.setEnabled(true);

        // With the popup open but no network, super.onBackPressed is not called, the popup stays
        // open, and execution falls through to the interstitial and cleanup.
        if (popupContainer.getVisibility() == View.VISIBLE) {
            if (isNetworkConnected()) {
                loadNativeAd();
                popupContainer.removeAllViews();
                popupContainer.setVisibility(View.GONE);
                popupVisible = false;
                return;
            }
        } else {
            super.onBackPressed();
        }


        // show the interstitial if loaded
        if (secondInterstitialAd.isLoaded()) {
            secondInterstitialAd.show();
        }
        // These files sit directly at the storage root, not under tempDir.
        File videoFrame = new File(Environment.getExternalStorageDirectory()
                + "/videoFrame.png");
        if (videoFrame.exists()) {
            videoFrame.delete();
        }

        File overlayFile = new File(Environment.getExternalStorageDirectory()
                + "/overlay.png");
        if (overlayFile.exists()) {
            // The delete result is passed on, so the media store entry is removed only when the
            // file is really gone.
            boolean deleted = deleteRecursive(overlayFile);
            String path = Environment.getExternalStorageDirectory()
                    + "/overlay.png";
            removeFromMediaStore(path, deleted);
        }

    }

    /**
     * Scans the path, and in the scan callback deletes the content URI the scanner reports, but
     * only if the file was deleted. A null URI means the scanner found nothing, so no delete is
     * made. Exceptions from starting the scan are only logged.
     */
    private void removeFromMediaStore(String path, final boolean deleted) {

        try {
            MediaScannerConnection.scanFile(context, new String[]{path},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String scannedPath, Uri uri) {
                            if (deleted && uri != null) {
                                context.getContentResolver().delete(uri, null,
                                        null);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are deleted depth-first before the folder itself, because File.delete fails on a
     * non-empty folder. For a plain file, only the final delete runs, and the return value is that
     * final delete's result alone.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            File fileList[] = fileOrDirectory.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory())
                    deleteRecursive(fileList[i]);
                else
                    fileList[i].delete();
            }
        }
        return fileOrDirectory.delete();
    }


    /**
     * Returns the rotation tag as text, such as "90". extractMetadata returns null when the file
     * has no such tag, and the callers' parseInt then throws into their fallbacks.
     */
    private String getVideoRotation(String path){
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        String orientation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        Log.i("video ratation >>>>>>>>",orientation);
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * Runs the render off the UI thread behind a modal progress dialog. doInBackground returns the
     * new file, a previous or source path, or null, and onPostExecute passes that value to
     * finishRender.
     */
    class RenderVideoTask extends AsyncTask<String, Integer, String> {
        private MaterialDialog progressDialog;
        boolean ready = true;
        /**
         * Output file for this run. It is null after an exception during rendering and stays a
         * path only if ffmpeg exits with 0.
         */
        String renderedPath = null;

        private RenderVideoTask() {
        }

        @Override
        protected String doInBackground(String... args) {
            return processVideo(args);
        }

        @Override
        protected void onPostExecute(String path) {
            finishRender(path);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is determinate from 0 to 100 and cannot be cancelled by the back
            // key or an outside touch; updateProgress moves it.
            progressDialog = new MaterialDialog.Builder(context).title("Rendering video")
                    .content("Please wait..").progress(false, 100).cancelable(false)
                    .canceledOnTouchOutside(false).show();

        }

        /**
         * Works in four stages: extract one frame into tempDir, read its size, choose a transpose
         * suffix from orientation and rotation data, then run the square render. Early exits
         * return the last output or the source; a failed render returns null.
         */
        protected String processVideo(String... args) {
            String framePath = tempDir + "/videoFrame.png";
            Bitmap bitmap = null;
            String transposeCommand = "";


            // get the first image frame from video
            try {
                // exitCode starts at 1 and stays 1 if waiting is interrupted, so the frame is
                // decoded only after a clean ffmpeg exit.
                List<String> videoFrameArgs = getFrameArgs(videoPath, framePath);
                Process process = new ProcessBuilder().command(videoFrameArgs)
                        .start();
                int exitCode = 1;
                try {
                    exitCode = process.waitFor();
                } catch (Exception e) {
                }
                if (exitCode == 0) {
                    rendered = true;
                    bitmap = BitmapFactory.decodeFile(framePath);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            // Without a decoded frame, it returns outputPath when any earlier extraction set
            // rendered (this may still be null), and the source path otherwise.
            if (bitmap == null) {
                return rendered ? outputPath : videoPath;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // check frame aspect ratio and pick the transpose filter
            if (height > width) {
                // The rotation metadata key exists only from API 17. Below that, the frame's
                // bounds are decoded again, a clockwise turn is added when the width differs from
                // the first decode, and the frame file is deleted here.
                if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(framePath, options);
                        // For example, 720 from both decodes gives no suffix, while any
                        // difference, or an exception, gives ",transpose=1".
                        transposeCommand = (width == options.outWidth) ? ""
                                : ",transpose=1";
                        boolean delete = new File(framePath).delete();
                        Log.d("file deletion", "" + delete);
                    } catch (Exception e) {
                        transposeCommand = ",transpose=1";
                    }
                } else {
                    try {

                        String rotateValue=getVideoRotation(videoPath);

                        // Maps rotation metadata to a filter suffix: 90 -> one clockwise turn, 180
                        // -> two counter-clockwise turns (transpose=2), 270 -> three clockwise
                        // turns. Any other value leaves the suffix empty. A null or non-numeric
                        // value throws and falls back to one clockwise turn.
                        if (Integer.parseInt(rotateValue) == 90) {
                            transposeCommand = ",transpose=1";
                        } else if (Integer.parseInt(rotateValue) == 180) {
                            transposeCommand = ",transpose=2,transpose=2";
                        } else if (Integer.parseInt(rotateValue) == 270)
                            transposeCommand = ",transpose=1,transpose=1,transpose=1";

                    } catch (Exception e) {
                        transposeCommand = ",transpose=1";
                    }
                }
            }

            // Landscape frame on API 17+. This cannot overlap the portrait branch above because
            // the height/width tests exclude each other. Here too 180 becomes two counter-clockwise
            // turns, but a failed parse means no rotation.
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && width > height) {
                try {

                    String rotateValue=getVideoRotation(videoPath);

                    if (Integer.parseInt(rotateValue) == 90) {
                        transposeCommand = ",transpose=1";
                    } else if (Integer.parseInt(rotateValue) == 180) {
                        transposeCommand = ",transpose=2,transpose=2";
                    } else if (Integer.parseInt(rotateValue) == 270)
                        transposeCommand = ",transpose=1,transpose=1,transpose=1";
                } catch (Exception e) {
                    transposeCommand = "";
                }
            }
            // A square frame such as 1080 by 1080 needs no render. The toast is posted to the UI
            // thread because this code runs on the task's worker thread.
            if (width == height) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        Toast.makeText(context, "Video already in square..",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // Returns the previous output only when both conditions hold, and otherwise falls
                // back to the untouched source path.
                if (rendered && outputPath != null) {
                    return outputPath;
                } else {
                    return videoPath;
                }
            }

            // This overlay was written either by copyOverlayAsset at startup or by the latest
            // colour pick.
            String overlayPath = tempDir + "/overlay.png";
            int videoDuration;
            // The duration tag is in milliseconds and is cut to whole seconds; for example, 12850
            // ms gives 12. Any failure, including a missing tag, assumes 15 seconds.
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                String durationText = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                videoDuration = Integer.parseInt(durationText);
                videoDuration = (int) (videoDuration / 1000L);
            } catch (Exception e) {
                videoDuration = 15;
            }
            try {

                // The output file is named with the current Unix time in seconds.
                long unixTime = System.currentTimeMillis() / 1000L;
                renderedPath = videoSquareDir + unixTime + ".mp4";
                // For a 1280 by 720 frame, bigger is 1280 and smaller is 720. The duration passed
                // on is capped at 60 s, so a 95 s clip passes 60.
                int biggerDimension = (width > height) ? width : height;
                int smallerDimension = (width < height) ? width : height;
                videoDuration = (videoDuration > 60) ? 60 : videoDuration;
                List<String> ffmpegArg = getSquareArgs(
                        overlayPath,
                        biggerDimension,
                        smallerDimension,
                        videoPath,
                        videoDuration,
                        transposeCommand, renderedPath);
                // A non-zero exit deletes the partial output and returns null, so finishRender
                // opens no result screen.
                int exitCode = runFfmpeg(ffmpegArg, videoDuration);
                if (exitCode != 0) {
                    try {
                        boolean delete = new File(renderedPath).delete();
                        Log.d("file deletion", "" + delete);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            } catch (Exception e) {
                // An exception while building or running the command also leads to a null result.
                renderedPath = null;
            }
            return renderedPath;
        }


        /**
         * Starts the process and reads its error stream to the end before waiting, since ffmpeg
         * writes its progress there and an unread pipe can block the process. Returns 1 when the
         * process cannot start or the wait is interrupted.
         */
        private int runFfmpeg(List<String> args, int vDuration) {
            int status = 1;
            Process process;
            try {
                process = new ProcessBuilder().command(args)
                        .start();
                readFfmpegOutput(process.getErrorStream(), vDuration);
            } catch (Exception e) {
                e.printStackTrace();
                return status;
            }
            try {
                status = process.waitFor();
            } catch (Exception e) {
            }
            return status;
        }

        /**
         * Blocks until the stream ends, passing each line to parseProgress. The finally block
         * closes the reader again; a second close on a BufferedReader has no effect.
         */
        private void readFfmpegOutput(InputStream inputStream, int duration) {
            BufferedReader bufferedReader = null;
            try {
                String line;
                bufferedReader = new BufferedReader(new InputStreamReader(
                        inputStream));
                while ((line = bufferedReader.readLine()) != null) {
                    parseProgress(line, duration);
                }
                bufferedReader.close();
                inputStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // reads ffmpeg's "time=hh:mm:ss.xx" output and publishes the percentage done
        private void parseProgress(String inputLine, int duration) {
            try {
                Scanner scanner = new Scanner(inputLine);
                Pattern pattern;
                // The duration is capped at 60 s again, to match the length passed to the render.
                duration = (duration > 60) ? 60 : duration;
                // The lookbehind matches the digits, colons and dot that follow time=, so
                // "time=00:00:30.50" yields "00:00:30.50".
                pattern = Pattern.compile("(?<=time=)[\\d:.]*");
                String match;
                while ((match = scanner.findWithinHorizon(pattern, 0)) != null) {
                    String[] str = match.split(":");
                    int hrs = Integer.parseInt(str[0]);
                    int min = Integer.parseInt(str[1]);
                    double sec = Double.parseDouble(str[2]);
                    // For example, 00:00:30.50 with a 60 s duration gives 30.5 / 60 * 100 = 50.83,
                    // published as 50. A line without three colon parts throws, and the exception
                    // is logged.
                    double processedDuration = (hrs * 60 * 60) + (min * 60)
                            + sec;


                    publishProgress((int) ((processedDuration / duration) * 100));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called through onProgressUpdate on the UI thread. It shows only the first published
         * value.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }

        /**
         * The dialog is dismissed and the frame removed whether or not rendering succeeded. A
         * non-null path is kept in outputPath so later "already square" or failed-frame runs
         * return it, then the result screen opens and the interstitial is shown if ready.
         */
        protected void finishRender(String path) {
            super.onPostExecute(path);
            try {
                // finish the progress dialog
                progressDialog.dismiss();
                // Scanning registers the new video with the media store.
                if (path != null)
                    scanMediaFile(path);

                // Only the extracted frame goes. The overlay and tempDir stay for the next render.
                deletePath(tempDir + "/videoFrame.png");
                // Playback is stopped before the result screen starts.
                videoView.stopPlayback();

                if (path != null) {
                    // successfully
                    outputPath = path;

                    // The result activity receives the file under "filepath" plus two native ad
                    // placement strings. The first interstitial is shown over it only if one is
                    // loaded.
                    Intent i = new Intent(getApplicationContext(),
                            VideoWithNativeAd.class);
                    i.putExtra("filepath", path);
                    i.putExtra("nativeAd1", "YOUR_NATIVE_AD_PLACEMENT_ID_1");
                    i.putExtra("nativeAd2", "YOUR_NATIVE_AD_PLACEMENT_ID_2");
                    startActivity(i);
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * For a folder, each child first goes through deleteVideoFromMediaStore, and the folder delete
     * succeeds only if that left it empty. For a plain file, only File.delete runs. A missing path
     * does nothing.
     */
    public void deletePath(String path) {
        File file = new File(path);
        if (file.exists()) {

            if (file.isDirectory()) {
                for (String child : file.list()) {
                    // remove each child from the media store
                    String filePath = new File(file, child).toString();
                    deleteVideoFromMediaStore(filePath);
                }
            }
            boolean delete = file.delete();
            Log.d("file deletion", "" + delete);
        }
    }

    /**
     * Queries for the video row whose DATA column equals the path and deletes it by id; only the
     * first match is removed. When no row exists, the file is deleted directly and a scan
     * broadcast is sent for the path. The cursor is closed on both branches.
     */
    public void deleteVideoFromMediaStore(String path) {
        String[] projection = {BaseColumns._ID};
        String selection = MediaStore.Video.VideoColumns.DATA + " = ?";
        String[] vArgs = {path};
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = this.getContentResolver();
        Cursor c = cr.query(videoUri, projection, selection, vArgs, null);
        if (c != null && c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
            Uri deleteUri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            cr.delete(deleteUri, null, null);
            c.close();
        } else {
            if (c != null)
                c.close();
            new File(path).delete();
            scanMediaFile(path);
        }
    }


    public void onPrepared(MediaPlayer mp) {
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the first interstitial again on every start, on top of the load begun in its init
     * method and after each close.
     */
    @Override
    protected void onStart() {

        interstitialAd.loadAd(adRequest);

        super.onStart();
    }

    /**
     * Sets up the interstitial shown after a successful render. Closing it starts a new load, so
     * the next show has a request under way; exceptions during setup are only logged.
     */
    private void initFirstInterstitial() {
        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adRequest = new AdRequest.Builder().build();
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    loadFirstInterstitial();
                }
            });
            loadFirstInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadFirstInterstitial() {
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Sets up the interstitial shown from onBackPressed, with the same reload-on-close behaviour
     * as the first one.
     */
    private void initSecondInterstitial() {
        try {

            secondInterstitialAd = new InterstitialAd(this);
            secondInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            secondAdRequest = new AdRequest.Builder().build();
            secondInterstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    loadSecondInterstitial();
                }
            });
            loadSecondInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSecondInterstitial() {
        secondInterstitialAd.loadAd(secondAdRequest);
    }

    // loading popup ads view
    private void loadNativeAd() {
        // Requests one unified native ad with any video starting muted. On success, the ad is
        // stored and its icon is shown in the pulsing popup button. On failure, the method calls
        // itself again at once, with no delay.
        AdLoader.Builder builder = new AdLoader.Builder(context,
                "ca-app-pub-0000000000000000/1111111111");
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Show the ad.
                adLoaded = true;
                Bitmap myImageBitmap;
                try {
                    // An icon with no drawable leaves the image null. An ad with no icon, or any
                    // exception such as a non-bitmap drawable, uses the bundled ad icon.
                    if (unifiedNativeAd.getIcon() != null) {
                        if (unifiedNativeAd.getIcon().getDrawable() != null) {
                            myImageBitmap = ((BitmapDrawable) unifiedNativeAd.getIcon()
                                    .getDrawable()).getBitmap();
                        } else {
                            myImageBitmap = null;
                        }
                    } else {
                        myImageBitmap = BitmapFactory.decodeResource(
                                getResources(), R.drawable.ic_action_ads);
                    }
                } catch (Exception e) {
                    myImageBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_action_ads);
                }
                popupImageView.setImageBitmap(myImageBitmap);
                nativeAd = unifiedNativeAd;
                popupButton.setVisibility(View.VISIBLE);
                popupButton.setEnabled(true);
                popupButton.startAnimation(popupAnimation);

            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // retry loading the native ad
                loadNativeAd();
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    // load popup view
    public void populateNativeAd(UnifiedNativeAd nativeAd,
                                 UnifiedNativeAdView adView) {
        // Set the media view. Media content will be automatically populated in
        // the media view once
        // adView.setNativeAd() is called.
        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // The media area and the image area are each one third of the screen height; for example,
        // 1920 px gives 640.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = (int) (metrics.heightPixels / 3.0f);

        ImageView imageView = (ImageView) adView
                .findViewById(R.id.popup_content_image);

        MediaView mediaView = (MediaView) adView
                .findViewById(R.id.popup_appinstall_image);

        ViewGroup.LayoutParams mediaLayoutParams = mediaView.getLayoutParams();


        ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();

        mediaLayoutParams.height = height;

        imageLayoutParams.height = height;


        // Video ads use the media view and hide the image view. Other ads use the image view,
        // showing the first image if any, and hide the media view.
        if (vc.hasVideoContent()) {
            mediaView.setLayoutParams(mediaLayoutParams);
            adView.setMediaView(mediaView);
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setLayoutParams(imageLayoutParams);
            adView.setImageView(imageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                imageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body));
        adView.setCallToActionView(adView
                .findViewById(R.id.popup_appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon));

        // Closing undoes what onClick changed: it resumes playback, re-enables both buttons,
        // empties and hides the container, and clears popupVisible. It then requests a fresh ad.
        adView.findViewById(R.id.close_ad_popup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VideoSquare.this.videoView.isPlaying()) {
                    VideoSquare.this.videoView.start();
                }
                squareButton.setEnabled(true);
                colourButton.setEnabled(true);
                popupContainer.removeAllViews();
                popupContainer.setVisibility(View.GONE);
                popupVisible = false;
                loadNativeAd();
            }
        });

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd
                .getCallToAction());

        // The icon view is hidden when the ad has no icon, and shown with the icon's drawable
        // otherwise.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView())
                    .setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // setNativeAd is called last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);

    }

    // onclick
    @Override
    public void onClick(View v) {
        if (popupVisible) {
            return;
        }
        if (v.getId() == R.id.popupButton) {
            popupAnimation.cancel();
            popupAnimation.reset();
            popupButton.clearAnimation();
            popupButton.setVisibility(View.GONE);
            popupButton.setEnabled(false);
                popupContainer.setVisibility(View.VISIBLE);
                popupVisible = true;

            if (popupContainer.getVisibility() == View.VISIBLE) {
                squareButton.setEnabled(false);
                colourButton.setEnabled(false);
                if (adLoaded) {
                    try {
                        videoView.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified, null);
                    populateNativeAd(nativeAd, adView);
                    popupContainer.removeAllViews();
                    popupContainer.addView(adView);
                }
            }

        }
    }

    /**
     * Returns true if any network reported by getAllNetworkInfo is CONNECTED. A null manager, a
     * null list or any exception all count as not connected.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if (netInfo != null) {
                    for (NetworkInfo ni : netInfo) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            isConnected = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return isConnected;
    }

    /**
     * mkdirs also creates any missing parent folders; its result is not checked.
     */
    public void ensureDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists())
            directory.mkdirs();
    }
}
