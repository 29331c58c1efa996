package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void setUp() {
        Config.isPro = false;
        Config.noAds = false;
    }

    @Test
    public void eachButtonStartsWhatItNames() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Object[][] expected = {
                {R.id.new_button, "com.pelviro.android.CameraActivity2"},
                {R.id.import_button, "com.xnview.imagepicker.ImagePickerActivity"},
                {R.id.play_button, "com.pelviro.android.GifPickerActivity"},
                {R.id.settings, "com.pelviro.android.InfoActivity"},
                {R.id.video_button, Intent.ACTION_GET_CONTENT + " video/*"},
                {R.id.facebook_button, "fb://www.facebook.com/sampleapps"},
                {R.id.twitter_button, "twitter://twitter.com/sampleapps"},
                {R.id.google_button, "https://plus.google.com/u/0/b/000000000000000000000/+sampleapps/posts"},
        };
        for (Object[] row : expected) {
            home.findViewById((Integer) row[0]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            String what = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getData() != null ? started.getData().toString()
                    : started.getAction() + " " + started.getType();
            assertEquals(row[1], what);
        }
        // the home screen shows one banner while ads are allowed
        assertEquals(1, ((android.view.ViewGroup) home.findViewById(R.id.adLayout)).getChildCount());
    }
}
