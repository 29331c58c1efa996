package com.pelviro.android;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the GIFs of the output folder, newest first, and opens ShareUri's panel for the one
 * tapped.
 */
public class GifPickerActivity extends Activity {
    private File[] mFiles;
    private ShareUri mShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gif_picker);

        mFiles = new File(SettingsHelper.getOutputFolder(this)).listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isFile() && f.getName().toLowerCase().endsWith(".gif");
            }
        });
        if (mFiles == null) mFiles = new File[0];
        Arrays.sort(mFiles, new Comparator<File>() {
            public int compare(File a, File b) {
                // b is compared before a, so the newest comes first. Long.compare avoids the
                // overflow that subtracting two timestamps could cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        findViewById(R.id.noGif).setVisibility(mFiles.length == 0 ? View.VISIBLE : View.GONE);

        GridView grid = (GridView) findViewById(R.id.gifGrid);
        grid.setAdapter(new ArrayAdapter<File>(this, 0, mFiles) {
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                // A recycled view already has its size and scale type, so only a new view gets
                // them.
                if (view == null) {
                    view = new ImageView(GifPickerActivity.this);
                    int size = getResources().getDimensionPixelSize(R.dimen.gif_thumb_size);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // BitmapFactory decodes a GIF's first frame; a quarter of the pixels is enough.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                view.setImageBitmap(BitmapFactory.decodeFile(mFiles[position].getPath(), options));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The share panel is built on the first tap and then reused; each tap only changes
                // its Uri.
                if (mShare == null) {
                    mShare = new ShareUri(GifPickerActivity.this);
                    mShare.setMimeType("image/gif");
                    mShare.setText("GifMe", "#GifMe");
                }
                // The position indexes mFiles directly because the adapter was built on that same
                // array.
                mShare.setUri(Uri.fromFile(mFiles[position]));
                mShare.open();
            }
        });
    }
}
