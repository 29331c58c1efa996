package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        Config.isPro = false;
        Config.noAds = false;
    }

    private ActivityController<InfoActivity> openSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.settings).performClick();
        return Robolectric.buildActivity(InfoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    @Test
    public void settingsAreSavedAndTheChosenFolderHoldsTheOutput() {
        ActivityController<InfoActivity> controller = openSettings();
        InfoActivity info = controller.get();
        ((SeekBar) info.findViewById(R.id.seekBar)).setProgress(28);
        ((SeekBar) info.findViewById(R.id.seekBarFps)).setProgress(11);
        assertEquals("10", ((TextView) info.findViewById(R.id.seekBarLabelFps)).getText().toString());
        info.findViewById(R.id.checkBoxFocus).performClick();
        controller.pause();
        assertEquals(30, SettingsHelper.maxFrames(info));
        assertEquals(10, SettingsHelper.captureFps(info));
        assertTrue(SettingsHelper.useFocus(info));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File mine = new File(pictures, "mine");
        assertTrue(mine.mkdirs());
        controller.resume();
        info.findViewById(R.id.layoutFolder).performClick();
        Intent chooserIntent = shadowOf(info).getNextStartedActivity();
        Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooserIntent).setup().get();
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0); // up from Pictures
        list.performItemClick(null, ((android.widget.ArrayAdapter) list.getAdapter()).getPosition(pictures.getName()), 0);
        list.performItemClick(null, 1, 1); // its only subfolder
        chooser.findViewById(android.R.id.button1).performClick();
        ShadowActivity shadowChooser = shadowOf(chooser);
        assertEquals(DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, shadowChooser.getResultCode());
        shadowOf(info).receiveResult(chooserIntent, shadowChooser.getResultCode(), shadowChooser.getResultIntent());
        assertEquals(mine.getPath() + "/GifMe/", SettingsHelper.getOutputFolder(info));
        assertTrue(new File(mine, "GifMe").isDirectory());
    }

    @Test
    public void watermarkAndTagNeedPro() {
        ActivityController<InfoActivity> controller = openSettings();
        InfoActivity info = controller.get();
        info.findViewById(R.id.checkBoxTag).performClick();
        assertTrue(((CheckBox) info.findViewById(R.id.checkBoxTag)).isChecked());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        info.findViewById(R.id.layoutWatermark).performClick();
        assertNull(shadowOf(info).getNextStartedActivity()); // only the offer

        Config.isPro = true;
        info.findViewById(R.id.layoutWatermark).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/mark.png"))));
        assertEquals("/sdcard/mark.png", SettingsHelper.customWatermark(info));
    }
}
