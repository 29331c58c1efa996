// Stand-in for the dirchooser library's folder chooser: starts in the "start_dir" extra, lists the
// folder's subfolders under a way up, enters a folder on a tap, and "Select" returns the folder shown.
package net.rdrei.android.dirchooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelviro.android.R;

import java.io.File;
import java.util.Arrays;

public class DirectoryChooserActivity extends ListActivity {
    public static final int RESULT_CODE_DIR_SELECTED = RESULT_FIRST_USER;
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    private static final String UP = "..";

    private File mDir;
    private TextView mPath;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPath = new TextView(this);
        // There is only a select button. The dirchooser library also offers cancel and new-folder
        // buttons.
        Button select = new Button(this);
        select.setId(android.R.id.button1);
        select.setText(R.string.chooser_select);
        select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, mDir.getAbsolutePath()));
                finish();
            }
        });
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        layout.addView(mPath);
        layout.addView(select);
        layout.addView(list);
        setContentView(layout);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);

        CharSequence start = getIntent().getCharSequenceExtra("start_dir");
        File dir = start == null ? null : new File(start.toString());
        show(dir != null && dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        mDir = dir;
        mPath.setText(dir.getAbsolutePath());
        mAdapter.clear();
        if (dir.getParentFile() != null) {
            mAdapter.add(UP);
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory()) {
                    mAdapter.add(f.getName());
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = mAdapter.getItem(position);
        show(UP.equals(name) ? mDir.getParentFile() : new File(mDir, name));
    }
}
