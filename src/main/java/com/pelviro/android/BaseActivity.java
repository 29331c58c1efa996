package com.pelviro.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the home screen: purchase state, rating prompt, promotion unlock and ads.
 */
public class BaseActivity extends Activity {

    /**
     * Reads the purchase state into Config. On a launch it also counts the launch for the rating
     * prompt and checks the promotion unlock.
     */
    public void init(boolean launched) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Or'ed with the current value, so a flag already set in memory stays set when the
        // preference is absent.
        Config.isPro = Config.isPro || prefs.getBoolean("inapp", false);
        Config.noAds = Config.noAds || prefs.getBoolean("noads", false);
        if (launched) {
            AppRater.app_launched(this);
            AppturboTools.checkAppturbo(this);
        }
    }

    /**
     * Ads need both flags false and MyAdView.canShowAd to agree.
     */
    private boolean adsAllowed() {
        return !Config.isPro && !Config.noAds && MyAdView.canShowAd(this);
    }

    /**
     * Puts one banner into the screen's ad area.
     */
    public void loadAd() {
        ViewGroup adLayout = (ViewGroup) findViewById(R.id.adLayout);
        // Emptied first, so repeated calls leave at most one banner.
        adLayout.removeAllViews();
        if (adsAllowed()) {
            View banner = MyAdView.createAdBanner(this, "YOUR_BANNER_AD_UNIT_ID");
            if (banner != null) {
                adLayout.addView(banner);
            }
        }
    }

    public void showAd() {
        if (adsAllowed()) {
            MyAdView.createAdInterstitial(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        }
    }
}
