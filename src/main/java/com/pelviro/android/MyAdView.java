/*
 * Static helpers around Google Mobile Ads: a capability check, a banner factory and a self-showing
 * interstitial. Each requires Google Play services to report SUCCESS, and the check and banner
 * gates set different API-level floors.
 */
package com.pelviro.android;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MyAdView {
	
	public static boolean canShowAd(Context c) {
		// Requires an API level above Froyo.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && GooglePlayServicesUtil.isGooglePlayServicesAvailable(c)==ConnectionResult.SUCCESS);
	}

	public static View createAdBanner(Context c, String app_id) {
		AdView adView = null;
		// Returns null when the API level is Honeycomb or lower, or when Play services are
		// unavailable, so callers must handle a null view. Otherwise the banner starts loading
		// before it is attached.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && GooglePlayServicesUtil.isGooglePlayServicesAvailable(c)==ConnectionResult.SUCCESS) {
			adView = new AdView(c);
			adView.setAdUnitId(app_id);
			adView.setAdSize(AdSize.BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		return adView;
	}

	
	public static void createAdInterstitial(Context c, String app_id) {	
		final InterstitialAd interstitial = new InterstitialAd(c);
		interstitial.setAdUnitId(app_id);
    	AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        // The interstitial is shown as soon as it loads. A load failure is ignored, and then
        // nothing appears.
        interstitial.setAdListener(new AdListener() {
	        public void onAdLoaded() {
	            if (interstitial.isLoaded()) {
	            	interstitial.show();
	            }
	        }    
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	        }
	    });		
    }
   	
}
