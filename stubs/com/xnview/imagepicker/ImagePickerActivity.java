// Stand-in for the xnview image picker library: lists the pictures, GIFs and MP4 videos under the
// public Pictures and DCIM folders; the ticked ones go back, in the order ticked, as file: Uris.
package com.xnview.imagepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelviro.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePickerActivity extends ListActivity {
    private static final String EXTRA_IMAGE_URIS = "imagepicker.extra.selected_image_uris";

    private final ArrayList<Uri> mPicked = new ArrayList<Uri>();
    private Button mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<File> files = new ArrayList<File>();
        addFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        addFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mDone = new Button(this);
        mDone.setId(android.R.id.button1);
        mDone.setText(R.string.picker_done);
        mDone.setEnabled(false);
        mDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_URIS, mPicked.toArray(new Parcelable[0])));
                finish();
            }
        });
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layout.addView(mDone);
        layout.addView(list);
        setContentView(layout);
        setListAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_multiple_choice, files));
    }

    // Folders first, then files, each sorted by name; subfolders are walked in full.
    private static void addFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                addFiles(f, out);
            }
        }
        for (File f : children) {
            if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|bmp|webp|gif|mp4)")) {
                out.add(f);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = Uri.fromFile((File) l.getItemAtPosition(position));
        if (l.isItemChecked(position)) {
            mPicked.add(uri);
        } else {
            mPicked.remove(uri);
        }
        mDone.setEnabled(!mPicked.isEmpty());
    }
}
