/*
 * Decides on each app launch whether to ask the user to rate the app, using counters in a per-app
 * preferences file. app_launched counts launches per version code and records the first-launch
 * date. The dialog appears once there have been at least three launches and two days have passed
 * since the first, and again two days after any remind-later press. showRateDialog gets the same
 * editor, and its buttons record rate clicked, a remind date, or never ask again; the first and
 * last stop all future prompts.
 */
package com.pelviro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
    private static final String PREF_DONT_SHOW = "dont_show";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_RATE_CLICKED = "rate_clicked";
    private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_APP_VERSION_CODE = "versioncode";

    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final int DAYS_UNTIL_PROMPT = 2;
    private static final int DAYS_BEFORE_REMINDING = 2;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName() + ".appirater1", 0);

        // Once either flag is set, the method returns before counting, so no further launches are
        // recorded.
        if (prefs.getBoolean(PREF_DONT_SHOW, false) ||
                prefs.getBoolean(PREF_RATE_CLICKED, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Read stored counter and dates
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        long date_reminder_pressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

        // Check for app update to reset counts
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
            int versionCode = pInfo.versionCode;

            // A new version code restarts the launch count but keeps the first-launch date. After
            // an update, three more launches are needed, but the two-day wait may already be met.
            if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != versionCode) {
                launch_count = 0;
            }

            editor.putInt(PREF_APP_VERSION_CODE, versionCode);
        } catch (Exception e) {
        }

        launch_count++;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Get date of first launch
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }

        // Wait at least n days before opening

        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // For example, three launches on day 0 show nothing. A fourth launch 48 hours after
            // the first shows the dialog, since both the count and the 172,800,000 ms wait are
            // then met.
            long millisecondsToWait = DAYS_UNTIL_PROMPT * 24L * 60L * 60L * 1000L;
            if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
                // With no remind-later press yet the dialog shows now. Otherwise it waits two days
                // from that press, and since the launch count is never reset here, no extra
                // launches are needed.
                if(date_reminder_pressed == 0) {
                    showRateDialog(mContext, editor);
                } else {
                    long remindMillisecondsToWait = DAYS_BEFORE_REMINDING * 24L * 60L * 60L * 1000L;
                    if (System.currentTimeMillis() >= date_reminder_pressed + remindMillisecondsToWait) {
                        showRateDialog(mContext, editor);
                    }
                }
            }
        }

        // Committed after any showRateDialog call. The dialog is only displayed here, and button
        // presses later commit their own flags through this same editor.
        editor.commit();
    }

    /**
     * A null editor is tolerated: the dialog still works, but no button choice is saved.
     */
    public static void showRateDialog(final Context mContext,
                                      final SharedPreferences.Editor editor) {
        String packageName = "";
        String appName = "";

        // If the lookup fails, both names stay empty, which gives a title of just "Rate " and a
        // market link with an empty id.
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    mContext.getPackageName(), 0);
            packageName = info.packageName;
            appName = mContext.getResources().getString(info.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String thePackageName = packageName;

        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + appName);

        LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.apprater, null);

        TextView tv = (TextView) ll.findViewById(R.id.message);
        String str= mContext.getString(R.string.rate_using);
        // The rate_using string is expected to contain an APPNAME placeholder, which is replaced
        // with the app's label.
        str = str.replace("APPNAME", appName);
        tv.setText(str);

        Button b1 = (Button) ll.findViewById(R.id.rate);
        b1.setText(mContext.getString(R.string.rate_rate) + " " + appName);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + thePackageName)));
                if (editor != null) {
                    editor.putBoolean(PREF_RATE_CLICKED, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        Button b2 = (Button) ll.findViewById(R.id.rateLater);
        b2.setText(R.string.rate_remind);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        Button b3 = (Button) ll.findViewById(R.id.cancel);
        b3.setText(R.string.rate_no);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean(PREF_DONT_SHOW, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(ll);
        dialog.show();
    }
}
