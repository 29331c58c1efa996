package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final long DAYS_3 = 3 * 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int shown;

    @Before
    public void setUp() {
        Config.isPro = false;
        Config.noAds = false;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private HomeActivity launch() {
        shown = ShadowDialog.getShownDialogs().size();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private boolean asked() {
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    private void rewind(SharedPreferences prefs, String key) {
        prefs.edit().putLong(key, System.currentTimeMillis() - DAYS_3).commit();
    }

    @Test
    public void appAdShowsTheServedAdOnlyForSevenLines() throws Exception {
        final String[] text = {"2024-05-01\r\nBlackCam\r\ncom.example.cam\r\ncom.example.cam2\r\nhttp://ad.example/cam"};
        final AtomicInteger hits = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.txt", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = text[0].getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
                hits.incrementAndGet();
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".appad", 0);
        prefs.edit().putString("appad_url", base + "app.txt").commit();
        rewind(prefs, "date_shown");
        launch();
        for (long end = System.currentTimeMillis() + 10000; hits.get() == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(1, hits.get());

        text[0] += "\r\n" + base + "cam.png\r\nTake black and white photos";
        rewind(prefs, "date_shown");
        HomeActivity home = launch();
        for (long end = System.currentTimeMillis() + 10000; !asked() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // none for the five-line text
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("BlackCam", ((TextView) dialog.findViewById(R.id.appad_title)).getText().toString());
        assertEquals("Take black and white photos", ((TextView) dialog.findViewById(R.id.appad_text)).getText().toString());
        dialog.findViewById(R.id.appad_download).performClick();
        assertEquals("http://ad.example/cam", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateDialogAnswers() {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".appirater1", 0);
        for (int answer : new int[] {R.id.rate, R.id.rateLater, R.id.cancel}) {
            prefs.edit().clear().commit();
            launch();
            rewind(prefs, "date_firstlaunch");
            launch();
            assertFalse(asked()); // two days, but only two launches
            HomeActivity home = launch();
            assertTrue(asked());
            ShadowDialog.getLatestDialog().findViewById(answer).performClick();
            if (answer == R.id.rate) {
                assertEquals("market://details?id=com.pelviro.android", shadowOf(home).getNextStartedActivity().getDataString());
            }
            launch();
            assertFalse(asked());
            rewind(prefs, "date_reminder_pressed");
            launch();
            assertEquals(answer == R.id.rateLater, asked());
        }
    }

    @Test
    public void promotionAppUnlocksPro() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        launch();
        assertFalse(Config.isPro || prefs.getBoolean("inapp", false) || asked());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.appturbo.appoftheday2015";
        shadowOf(app.getPackageManager()).installPackage(info);
        launch();
        assertTrue(Config.isPro && prefs.getBoolean("inapp", false) && prefs.getBoolean("noads", false));
        assertEquals("Promocode activated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
