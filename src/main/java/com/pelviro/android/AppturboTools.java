/*
 * Grants pro status when the device has one of several listed apps installed. isUnlockable looks
 * for four package names, ignoring case, and otherwise for any activity that handles a
 * custom-scheme check URI. checkAppturbo runs that test only while Config.isPro is false and
 * stores the result there. On success it also saves inapp and noads flags to the default
 * preferences and shows a congratulation dialog.
 */
package com.pelviro.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Check if an Appturbo's app is installed
 */
public class AppturboTools {

    /**
     * Check is an Appturbo's app is installed
     *
     * @param c used to get the PackageManager
     * @return true if unlockable, false if no
     */
    public static boolean isUnlockable(@NonNull Context c) {
        try {
            List<PackageInfo> packages = c.getPackageManager().getInstalledPackages(0);

            for (PackageInfo pi : packages) {
                final String name = pi.packageName;

                if (name.equalsIgnoreCase("com.appturbo.appturboCA2015")
                        || name.equalsIgnoreCase("com.appturbo.appoftheday2015")
                        || name.equalsIgnoreCase("com.appturbo.appofthenight")
                        || name.equalsIgnoreCase("com.appturbo.gameoftheday")) {
                    return true;
                }
            }

            // If no name matches, an app can still qualify by registering an activity for the
            // check URI. MATCH_DEFAULT_ONLY limits the query to activities that accept the default
            // category.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("appturbo://check"));
            List<ResolveInfo> list = c.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            // Any failure during either check counts as not unlockable.
            return false;
        }

    }

    public static boolean checkAppturbo(Context context) {
        // Returns true only on the call that switches Config.isPro from false to true. If it was
        // already true, or the check fails, the result is false and nothing is written.
        if(!Config.isPro) {
            Config.isPro = isUnlockable(context);

            if(Config.isPro) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("inapp", true);
                editor.putBoolean("noads", true);
                editor.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Congrats! Pro features offered, thanks to App of the Day")
                        .setTitle("Promocode activated")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        }

        return false;
    }
}
