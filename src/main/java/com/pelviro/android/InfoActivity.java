/*
 * Settings screen that loads capture and output options from the default SharedPreferences into
 * check boxes, two seek bars and two path labels, and writes them back when the screen pauses. The
 * seek bars store offset values. The frame bar is read as progress plus two, and the rate bar as
 * progress minus one with a floor of one. The folder and watermark choices come back through
 * onActivityResult from a directory chooser or the media picker, and they are committed at once.
 * The boxes and bars are saved only in onPause. Watermark picking and the tag box are gated on the
 * static Config.isPro flag, which onCreate refreshes from the "inapp" preference before any click
 * can reach the listeners.
 */
package com.pelviro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, or the platform
		// throws, so this call has to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When "use_fullscreen" has never been saved, the default is true, so the screen starts
		// full screen.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fullscreen", true)==true) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.info);
		getSupportActionBar().hide();
		
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            	finish();
            }
        });
        
        findViewById(R.id.inapp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
				// Opens the URI from Config.marketLinkForPro in whatever app handles ACTION_VIEW
				// for it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(InfoActivity.this));
				startActivity(browserIntent);		
            }
        });
        findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){

            }
        });

    	// If no watermark has been picked yet, the label shows the public Pictures directory path.
    	String watermark = PreferenceManager.getDefaultSharedPreferences(this).getString("watermark", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		((TextView)findViewById(R.id.customWatermark)).setText(watermark);
		
    	// Uses the same Pictures directory fallback when no output folder has been saved.
    	String path = PreferenceManager.getDefaultSharedPreferences(this).getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		((TextView)findViewById(R.id.currentFolder)).setText(path);
		
        findViewById(R.id.layoutFolder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
        		findViewById(R.id.layoutFolder).setSelected(true);
                final Intent chooserIntent = new Intent(InfoActivity.this, DirectoryChooserActivity.class);
                // Passes the folder shown on screen as the chooser's start directory. The chosen
                // path returns under FOLDER_ACTIVITY_REQUEST_CODE.
                chooserIntent.putExtra("start_dir", ((TextView)findViewById(R.id.currentFolder)).getText());            
                startActivityForResult(chooserIntent, FOLDER_ACTIVITY_REQUEST_CODE);
            }
        });

		findViewById(R.id.checkBoxTag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            	// Non-pro users get an upsell dialog. Because it is not cancelable, it can only be
            	// closed with Yes, which opens the store link, or No.
            	if (Config.isPro==false) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
        			builder.setMessage(R.string.pro_msg)
        			     .setCancelable(false)
        			     .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			         public void onClick(DialogInterface dialog, int id) {
        							Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(InfoActivity.this));
        							startActivity(browserIntent);		
        			                dialog.cancel();
        			         }
        			     })
        			     .setNegativeButton("No", new DialogInterface.OnClickListener() {
        			         public void onClick(DialogInterface dialog, int id) {
        			              dialog.cancel();
        			         }
        			     });
        			AlertDialog alert = builder.create();
        			alert.show();
        			((CheckBox)findViewById(R.id.checkBoxTag)).setChecked(true);
            	}            	
            }
        });
    	findViewById(R.id.layoutWatermark).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            	// Pro users go straight to the image picker. Its result arrives under
            	// IMAGE_ACTIVITY_REQUEST_CODE and getPath turns it into a file path.
            	if (Config.isPro==false) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
        			builder.setMessage(R.string.pro_msg)
        			     .setCancelable(false)
        			     .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			         public void onClick(DialogInterface dialog, int id) {
        							Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(InfoActivity.this));
        							startActivity(browserIntent);		
        			                dialog.cancel();
        			         }
        			     })
        			     .setNegativeButton("No", new DialogInterface.OnClickListener() {
        			         public void onClick(DialogInterface dialog, int id) {
        			              dialog.cancel();
        			         }
        			     });
        			AlertDialog alert = builder.create();
        			alert.show();
            	}
            	else {
	        		findViewById(R.id.layoutWatermark).setSelected(true);
	        		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        		startActivityForResult(intent, IMAGE_ACTIVITY_REQUEST_CODE);        		
            	}
            }
        });
    	findViewById(R.id.checkBox1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            }
        });
    	
    	
    	// The bar spans 0 to 200, which maps to 2 to 202 frames. For example, a stored value of 10
    	// becomes progress 8.
    	int max_frames = SettingsHelper.maxFrames(this);
		((SeekBar)findViewById(R.id.seekBar)).setMax(200);
		((SeekBar)findViewById(R.id.seekBar)).setProgress(max_frames - 2);

		((TextView)findViewById(R.id.seekBarLabel)).setText(""+max_frames);

		
		((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Undoes the offset of two, the same way onPause does when it saves the value.
				int max_frames = progress + 2;
				((TextView)findViewById(R.id.seekBarLabel)).setText(""+max_frames);
			}
		});
		
		
    	// The rate bar spans 0 to 25, and its label shows the frames-per-second value, not the raw
    	// progress.
    	int fps = SettingsHelper.captureFps(this);
		((SeekBar)findViewById(R.id.seekBarFps)).setMax(25);
		((SeekBar)findViewById(R.id.seekBarFps)).setProgress(fps + 1);

		((TextView)findViewById(R.id.seekBarLabelFps)).setText(""+fps);

		
		((SeekBar)findViewById(R.id.seekBarFps)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0, 1 and 2 all show 1, and progress 11 shows 10. This matches the floor
				// onPause applies before dividing.
				int fps = Math.max(1, progress - 1);
				((TextView)findViewById(R.id.seekBarLabelFps)).setText(""+fps);
			}
		});

		
		// The preference is read only while the flag is false, so once true in this process it
		// stays true.
		if (Config.isPro==false) {
			Config.isPro = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("inapp", false);
		}
		
		// Hides the purchase button, its text and the restore button for pro users.
		if (Config.isPro) {
			findViewById(R.id.inapp).setVisibility(View.GONE);
			findViewById(R.id.inapp_text).setVisibility(View.GONE);
			findViewById(R.id.restore).setVisibility(View.GONE);
		}
		((CheckBox)findViewById(R.id.checkBox1)).setChecked(SettingsHelper.useWatermark(this));
		((CheckBox)findViewById(R.id.checkBox2)).setChecked(SettingsHelper.useHighResolution(this));
		((CheckBox)findViewById(R.id.checkBoxFocus)).setChecked(SettingsHelper.useFocus(this));
		((CheckBox)findViewById(R.id.checkBoxStart)).setChecked(SettingsHelper.startCapture(this));
		((CheckBox)findViewById(R.id.checkBoxTap)).setChecked(SettingsHelper.tapToStart(this));
		((CheckBox)findViewById(R.id.checkBoxOignon)).setChecked(SettingsHelper.useOignon(this));
		((CheckBox)findViewById(R.id.checkBoxFill)).setChecked(SettingsHelper.useFill(this));
		((CheckBox)findViewById(R.id.cbFlip)).setChecked(SettingsHelper.flipSelfie(this));
		((CheckBox)findViewById(R.id.checkBoxTag)).setChecked(SettingsHelper.useTag(this));
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here persists the boxes and bars whenever the screen leaves the foreground,
		// including when the back button calls finish.
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean("use_watermark", ((CheckBox)findViewById(R.id.checkBox1)).isChecked());
		editor.putBoolean("use_highres", ((CheckBox)findViewById(R.id.checkBox2)).isChecked());
		editor.putBoolean("use_focus", ((CheckBox)findViewById(R.id.checkBoxFocus)).isChecked());
		editor.putBoolean("start_capture", ((CheckBox)findViewById(R.id.checkBoxStart)).isChecked());
		editor.putBoolean("tap_start", ((CheckBox)findViewById(R.id.checkBoxTap)).isChecked());
		editor.putBoolean("oignon", ((CheckBox)findViewById(R.id.checkBoxOignon)).isChecked());
		editor.putBoolean("fill", ((CheckBox)findViewById(R.id.checkBoxFill)).isChecked());		
		editor.putBoolean("flip_selfie", ((CheckBox)findViewById(R.id.cbFlip)).isChecked());		
		editor.putBoolean("use_tag", ((CheckBox)findViewById(R.id.checkBoxTag)).isChecked());
		// Adds back the offset of two that was removed when the bar was filled.
		editor.putInt("max_frames", ((SeekBar)findViewById(R.id.seekBar)).getProgress()+2);
		// The bar's progress minus one gives frames per second. Values at or below zero are raised
		// to 1, which also keeps the division below from dividing by zero.
		int fps = ((SeekBar)findViewById(R.id.seekBarFps)).getProgress()-1;
		if (fps <=0) fps = 1;
		// Stored as an interval in milliseconds with integer division. For example, progress 11
		// gives 10 fps and 100 ms, 4 fps gives 250 ms, and progress 0 gives 1000 ms.
		editor.putInt("capture_ms", 1000/fps);
		// commit writes synchronously, so the values are on disk before another screen reads them.
		editor.commit();
	}

	/**
	 * The three request codes tell onActivityResult which launched activity is reporting back.
	 */
	private static final int IMAGE_ACTIVITY_REQUEST_CODE = 3;
	private static final int FOLDER_ACTIVITY_REQUEST_CODE = 2;
	private static final int INAPP_ACTIVITY_REQUEST_CODE = 1;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == IMAGE_ACTIVITY_REQUEST_CODE) {
	        if(resultCode == RESULT_OK){
	            Uri uri = data.getData();
	            String filename = getPath(uri);
	            ((TextView)findViewById(R.id.customWatermark)).setText(filename);
	            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("watermark", filename).commit();
	        }
	    }
	    else if (requestCode == FOLDER_ACTIVITY_REQUEST_CODE) {
	        // The directory chooser reports a selection with its own result code rather than
	        // RESULT_OK.
	        if(resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED){
	        	String path = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
	            ((TextView)findViewById(R.id.currentFolder)).setText(path);
	            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("folder", path).commit();
	        }
	    	
	    }
	    else if (requestCode == INAPP_ACTIVITY_REQUEST_CODE) {

	    	if (resultCode == RESULT_OK) {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				try {
					// If the purchase JSON is malformed or lacks productId, a JSONException skips
					// the preference writes and shows the failure message instead.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor=prefs.edit();
					// "inapp" is the key that onCreate reads into Config.isPro on the next visit.
					editor.putBoolean("inapp", true);
					editor.putBoolean("noads", true);
					editor.commit();
					
					Helper.showMessage(this, R.string.purchase_made);
					
				} catch (JSONException e) {
					Helper.showMessage(this, "Failed to purchase.");
					e.printStackTrace();
				}
	    	}
	    }

	}

	/**
	 * Returns the file path from the media DATA column of the first row. If the query yields no
	 * cursor or throws, it falls back to the URI's own path. A null URI gives null. managedQuery
	 * leaves the cursor's lifetime to the activity.
	 */
	public String getPath(Uri uri) {
	    String result = null;
	    if (uri != null ) {
		    String[] proj = { MediaStore.Images.Media.DATA };
		    Cursor cursor = managedQuery(uri, proj, null, null, null);
		    if(cursor != null ){
		    	try {
			        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        // The result of moveToFirst is not checked. On an empty cursor, getString
			        // throws and the catch sends control to the fallback.
			        cursor.moveToFirst();
			        return cursor.getString(column_index);
		    	}
		    	catch (Exception e) {
		    		// fall back to the uri path below
		    	}
		    }
		    result = uri.getPath();
	    }
	    return result;
	}

}
