/*
 * Runs the home screen: it sets up the window, animates the logo and wires each button to a
 * screen, a picker or an outside page. The camera, import and GIF buttons call showAd before
 * moving on, and onStart calls loadAd each time the screen becomes visible. A picked video goes to
 * VideoActivity as a file path. Picked images, MP4 files and GIF files are fed as bitmaps into a
 * CameraActivity session between invokeStart and invokeFinish, and then ShareActivity opens. On a
 * non-pro build, showInfo turns off use_watermark once if no watermark text is stored.
 */
package com.pelviro.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.crashlytics.android.Crashlytics;
import com.xnview.imagepicker.ImagePickerActivity;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class HomeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        // requestWindowFeature and the fullscreen flag only take effect before setContentView, so
        // these steps must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (SettingsHelper.isFullscreen(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.home2);
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo);
        findViewById(R.id.logo).startAnimation(anim);

        // in BaseActivity
        super.init(true);

        findViewById(R.id.new_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsHelper.sendEvent(HomeActivity.this, "UX", "camera");
                Helper.startButtonAnim(HomeActivity.this, v);
                HomeActivity.this.showAd();
                CameraActivity.invokeGetFrameFree();
                startActivity(new Intent(HomeActivity.this, CameraActivity2.class));
            }
        });

        findViewById(R.id.import_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsHelper.sendEvent(HomeActivity.this, "UX", "import");
                Helper.startButtonAnim(HomeActivity.this, v);
                HomeActivity.this.showAd();

                Intent intent = new Intent(HomeActivity.this, ImagePickerActivity.class);
                // The result comes back to onActivityResult under INTENT_REQUEST_GET_IMAGES, where
                // the selected URIs are turned into frames.
                startActivityForResult(intent, HomeActivity.INTENT_REQUEST_GET_IMAGES);
            }
        });

        findViewById(R.id.play_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Helper.startButtonAnim(HomeActivity.this, v);
                HomeActivity.this.showAd();

                Intent intent = new Intent(HomeActivity.this, GifPickerActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.video_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    // Any app that returns video content can answer, and its URI comes back to
                    // onActivityResult under INTENT_REQUEST_GET_VIDEO. If the launch throws, the
                    // exception is swallowed and the tap does nothing.
                    startActivityForResult(intent, HomeActivity.INTENT_REQUEST_GET_VIDEO);
                } catch (Exception e) {
                }
            }
        });

        findViewById(R.id.facebook_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsHelper.sendEvent(HomeActivity.this, "UX", "link_facebook2");
                try {
                    // Tries the app-specific scheme first. If no activity handles it,
                    // startActivity throws and the catch opens the same page over https instead.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://www.facebook.com/sampleapps")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/sampleapps")));
                }
            }
        });

        findViewById(R.id.twitter_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsHelper.sendEvent(HomeActivity.this, "UX", "link_twitter2");
                try {
                    // Uses the same try-the-app, then-the-web order as the button above.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("twitter://twitter.com/sampleapps")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/sampleapps")));
                }
            }
        });

        findViewById(R.id.google_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsHelper.sendEvent(HomeActivity.this, "UX", "link_google2");
                // Unlike the two buttons above, this launch has no fallback and no catch.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/+sampleapps/posts")));
            }
        });

        findViewById(R.id.settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(HomeActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        // When the start-capture setting is on, the camera screen opens at once on top of home.
        if (SettingsHelper.startCapture(this)) {
            startActivity(new Intent(this, CameraActivity.class));
        }

        AnalyticsHelper.setScreenName(this, "HomeActivity");
        AppAd.start(this);
        showInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the foreground, not only on creation, while showAd is called
        // from the button handlers.
        loadAd();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled, so a cancelled picker leaves the screen as it is.
        if (requestCode == INTENT_REQUEST_GET_VIDEO && resultCode == RESULT_OK) {
            Uri uri = intent.getData();
            if (uri != null) {
                Intent intent2 = new Intent(HomeActivity.this, VideoActivity.class);
                // FileHelper turns the content URI into a file path, and VideoActivity receives
                // that path under the "filename" extra.
                intent2.putExtra("filename", FileHelper.getPath(this, uri));
                startActivity(intent2);
            }
        }
        if (requestCode == HomeActivity.INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            Parcelable[] parcelableUris = intent.getParcelableArrayExtra("imagepicker.extra.selected_image_uris");
            // With no selection extra there is nothing to build, so the method returns before the
            // folder or the CameraActivity session is touched.
            if (parcelableUris == null) {
                return;
            }

            Uri[] uris = new Uri[parcelableUris.length];
            // arraycopy checks each element's type as it copies, so an entry that is not a Uri
            // would throw ArrayStoreException.
            System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
            String saved_folder = SettingsHelper.getOutputFolder(this);
            File mediaStorageDir = new File(saved_folder);
            // mkdir creates only the last folder level and leaves an existing folder as it is.
            mediaStorageDir.mkdir();

            // Opens the session that each branch below feeds through invokeAddBitmap and that
            // invokeFinish closes. The fourth argument is 1 when the fill setting is on and 0
            // otherwise.
            CameraActivity.invokeStart(saved_folder, 85, 0, SettingsHelper.useFill(this) ? 1 : 0, 0);
            if (uris != null) {
                // The type is chosen by path suffix alone: .mp4 is sampled as video, .gif is
                // expanded frame by frame, and anything else is decoded as one image.
                for (Uri uri : uris) {
                    if (uri.getPath() != null && uri.getPath().endsWith(".mp4")) {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        try {
                            metaRetriever.setDataSource(uri.getPath());
                            // The duration comes back in milliseconds as text. A missing or
                            // malformed value makes parseLong throw, and the catches below absorb
                            // it.
                            long duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            // Example: a 5000 ms clip gives 25 frames, at 0 to 4800 ms. A 10000 ms
                            // clip would give 50, but the loop stops at 40, with the last frame at
                            // 7800 ms.
                            int num = 0;
                            // one frame every 200 ms, at most 40 frames
                            for (int pos = 0; pos < (duration / 200) && num < 40; pos++, num++) {
                                // getFrameAtTime takes microseconds, so each step is 200 * 1000.
                                // With pos capped below 40, the product stays well inside int
                                // range.
                                Bitmap bm = metaRetriever.getFrameAtTime(pos * 200 * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                                if (bm != null) {
                                    CameraActivity.invokeAddBitmap(bm);
                                    bm.recycle();
                                }
                            }
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        } catch (RuntimeException e1) {
                            e1.printStackTrace();
                        } finally {
                            try {
                                // Runs even after a failed setDataSource or parse, so the
                                // retriever is released in every case.
                                metaRetriever.release();
                            } catch (Exception ex) {
                                // Ignore failure while cleaning up.
                            }
                        }
                    } else if (uri.getPath() != null && uri.getPath().endsWith(".gif")) {
                        // Only a return of 0 is treated as a loaded GIF. Any other value skips the
                        // file and adds no frames.
                        int ret = CameraActivity.invokeLoad(uri.getPath(), -1, -1);
                        if (ret == 0) {
                            int nframes = CameraActivity.invokeLoadGetNumberOfFrames();
                            int width = CameraActivity.invokeLoadGetFrameWidth();
                            int height = CameraActivity.invokeLoadGetFrameHeight();
                            // One bitmap sized to the GIF frame is reused, and each frame is
                            // written into it just before it is added.
                            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            for (int i = 0; i < nframes; i++) {
                                CameraActivity.invokeLoadGetFrame(i, bm);
                                CameraActivity.invokeAddBitmap(bm);
                            }
                            // Reached only when invokeLoad returned 0, after all frames have been
                            // added.
                            CameraActivity.invokeLoadFree();
                        }
                    } else {
                        // Decodes with 1024 and 1024 as limits. A null result adds nothing.
                        Bitmap bm = ImageTools.loadBitmap(uri.getPath(), 1024, 1024, true);
                        if (bm != null) {
                            CameraActivity.invokeAddBitmap(bm);
                            bm.recycle();
                        }
                    }
                }
            }

            // Closes the session once every URI has been processed, including files that were
            // skipped, and then ShareActivity opens.
            CameraActivity.invokeFinish();
            Intent intent2 = new Intent(this, ShareActivity.class);
            startActivity(intent2);
        }
    }

    private void showInfo() {
        if (!Config.isPro) {
            // show_info defaults to false, so this block runs only until true has been committed,
            // which happens first.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_info", false) == false) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("show_info", true);
                editor.commit();
                // With no stored watermark text, use_watermark is set to false through the same
                // editor, which is committed a second time.
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("watermark", "").isEmpty()) {
                    editor.putBoolean("use_watermark", false);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the image picker's result (2) from the
     * video picker's (3).
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 2;
    private static final int INTENT_REQUEST_GET_VIDEO = 3;

}
