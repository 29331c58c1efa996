package com.pelviro.android;

import android.content.Context;
import android.net.Uri;

/**
 * Purchase state shared by the screens. Both flags stay false until a purchase or the promotion
 * unlock sets them.
 */
public class Config {
    /**
     * BaseActivity.init can set these flags but never clears them.
     */
    public static boolean isPro = false;
    public static boolean noAds = false;

    /**
     * Store page of the Pro edition, whose package is this one's with "Pro" appended.
     */
    public static Uri marketLinkForPro(Context context) {
        // For package "a.b", the link asks for "a.bPro".
        return Uri.parse("market://details?id=" + context.getPackageName() + "Pro");
    }
}
