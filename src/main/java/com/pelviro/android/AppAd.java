/*
 * Shows an occasional promotional dialog whose contents are downloaded as plain text. start is
 * throttled by a timestamp in a per-app preferences file: the first call only records the time,
 * and later calls fetch once two days have passed. The response must be exactly seven
 * CRLF-separated lines, read through the *_IDX constants. A campaign whose date line matches the
 * stored last_date is skipped, so each date is shown at most once.
 */
package com.pelviro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.squareup.picasso.Picasso;

public class AppAd {

    private static final String PREF_DATE_SHOWN = "date_shown";

    /**
     * Line positions in the downloaded text: date, title, two package names to check, link, image
     * URL and body text.
     */
    private static final int DATE_IDX = 0;
    private static final int NAME_IDX = 1;
    private static final int PACKAGE1_IDX = 2;
    private static final int PACKAGE2_IDX = 3;
    private static final int LINK_IDX = 4;
    private static final int IMAGE_IDX = 5;
    private static final int TEXT_IDX = 6;

    private static final int DAYS_UNTIL_PROMPT = 2;

    public static void start(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName()
                + ".appad", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        long date_shown = prefs.getLong(PREF_DATE_SHOWN, 0);

        // A zero timestamp means start has never run, so the first call only starts the two-day
        // clock and shows nothing.
        if (date_shown == 0) {
            date_shown = System.currentTimeMillis();
            editor.putLong(PREF_DATE_SHOWN, date_shown);
            editor.commit();
        } else {

            // Two days is 172,800,000 ms. With date_shown at noon on day 0, a call before noon on
            // day 2 does nothing, and a call at or after it fetches.
            long millisecondsToWait = DAYS_UNTIL_PROMPT * 24L * 60L * 60L * 1000L;

            if (System.currentTimeMillis() >= date_shown + millisecondsToWait) {
                // An appad_url string in the same preferences overrides the source URL. The
                // request is asynchronous, so start returns at once.
                AsyncHttpClient.getDefaultInstance().executeString(
                        new AsyncHttpGet(prefs.getString("appad_url", "https://www.ads-host.example/ads/app.txt")),
                        new AsyncHttpClient.StringCallback() {
                            @Override
                            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    // A response that doesn't split into exactly seven lines, such
                                    // as one using bare \n endings, is ignored.
                                    final String[] strings = result.split("\r\n");
                                    if (strings.length == 7) {
                                        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName()
                                                + ".appad", 0);
                                        String last_date = prefs.getString("last_date", "");

                                        // last_date is saved right after posting. The same date
                                        // therefore never reappears, even if the dialog is later
                                        // skipped because a package is installed or the activity
                                        // is finishing.
                                        if (!last_date.equals(strings[DATE_IDX])) {
                                            // Posting to the main looper makes the dialog get
                                            // built on the UI thread, whatever thread delivers
                                            // this callback.
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(activity, strings);
                                                }
                                            });

                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("last_date", strings[DATE_IDX]);
                                            editor.commit();
                                        }
                                    }
                                }
                            }
                        });

                // The timestamp resets as soon as the request is issued, not when it completes, so
                // a failed or rejected download still waits another two days.
                date_shown = System.currentTimeMillis();
                editor.putLong(PREF_DATE_SHOWN, date_shown);
                editor.commit();
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, and that is
     * turned into false.
     */
    private static boolean isAppInstalled(Context mContext, String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private static void showDialog(final Activity activity, final String[] strings) {
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    activity.getPackageName(), 0);
            activity.getResources().getString(info.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!isAppInstalled(activity, strings[PACKAGE1_IDX]) && !isAppInstalled(activity, strings[PACKAGE2_IDX])) {
            final Dialog dialog = new Dialog(activity);
            dialog.setTitle(strings[NAME_IDX]);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            RelativeLayout ll = (RelativeLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_appad, null);

            TextView tv = (TextView) ll.findViewById(R.id.appad_text);
            tv.setText(strings[TEXT_IDX]);

            TextView tv1 = (TextView) ll.findViewById(R.id.appad_title);
            tv1.setText(strings[NAME_IDX]);

            final ImageView iv = (ImageView) ll.findViewById(R.id.appad_image);

            Button b1 = (Button) ll.findViewById(R.id.appad_download);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendEvent(activity, "UX", "app_ad_click");
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strings[LINK_IDX])));
                    dialog.dismiss();
                }
            });

            Button b3 = (Button) ll.findViewById(R.id.appad_close);
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendEvent(activity, "UX", "app_ad_cancel");
                    dialog.dismiss();
                }
            });

            dialog.setContentView(ll);
            // Skipped for a finishing activity. Any exception from show, the image load or the
            // event is swallowed.
            if(!activity.isFinishing()) {
                try {
                    dialog.show();

                    // The image loads asynchronously into the already visible dialog. app_ad_show
                    // is logged only if show didn't throw.
                    Picasso.with(activity).load(strings[IMAGE_IDX]).into(iv);
                    AnalyticsHelper.sendEvent(activity, "UX", "app_ad_show");

                } catch (Exception e) {}
            }
        }
    }
}
