/*
 * Reports screen views and user events to the Answers analytics API, both as content-view events,
 * and only on API levels above Froyo.
 */
package com.pelviro.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

public class AnalyticsHelper {
    public static void setScreenName(Context context, String name) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentId(name));
        }
    }

    /**
     * The category becomes the content name and the action the content ID, so UX / app_ad_click is
     * logged as a content view.
     */
    public static void sendEvent(Context context, String category, String action) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(category)
                    .putContentId(action));
        }
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }


}
