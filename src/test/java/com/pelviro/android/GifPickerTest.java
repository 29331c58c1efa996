package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifPickerTest {
    // a 1 x 1 GIF
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    private File mDir;

    @Before
    public void setUp() {
        mDir = new File(SettingsHelper.getOutputFolder(RuntimeEnvironment.getApplication()));
        for (File f : mDir.listFiles()) f.delete();
    }

    private GifPickerActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.play_button).performClick();
        return Robolectric.buildActivity(GifPickerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private File gif(String name, long time) throws Exception {
        File f = new File(mDir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(GIF);
        out.close();
        f.setLastModified(time);
        return f;
    }

    @Test
    public void listsGifsNewestFirstAndSharesTheTappedOne() throws Exception {
        File older = gif("a.gif", 1500000000000L);
        File newer = gif("b.gif", 1600000000000L);
        gif("c.jpg", 1700000000000L);
        GifPickerActivity picker = openFromHome();
        GridView grid = (GridView) picker.findViewById(R.id.gifGrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(older, grid.getAdapter().getItem(1));
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
        assertEquals(View.GONE, picker.findViewById(R.id.noGif).getVisibility());

        grid.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.share_panel).getVisibility());
        // no other app is installed, so "Open in…" (SHARE_OPENIN) has the first slot
        TextView openIn = (TextView) picker.findViewById(R.id.icon1);
        assertEquals(picker.getString(R.string.share_openin), openIn.getText().toString());
        openIn.performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saysSoWhenThereIsNoGif() {
        GifPickerActivity picker = openFromHome();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.noGif).getVisibility());
        assertEquals(0, ((GridView) picker.findViewById(R.id.gifGrid)).getAdapter().getCount());
    }
}
