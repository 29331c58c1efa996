// Stand-in for Google Mobile Ads' AdView (ad service): a plain placeholder banner, loaded from nowhere.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 204, 0));
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new LinearLayout.LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
    }

    /**
     * Only shows "Ad" and ignores the request; the real AdView fetches an ad from the service.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
