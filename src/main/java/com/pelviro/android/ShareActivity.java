/*
 * Edits and exports the captured animation. A background thread loops frames from CameraActivity's
 * native frame store into the preview image. The effect, speed, direction, text, sticker, frame
 * and adjustment controls write fields that playback, export or both read, and each edit calls
 * setToShare so the cached exported file is dropped. ShareUri calls back into shareOn, which
 * either reuses the cached file when its type still fits or starts an ExportTask that writes a GIF
 * or an MP4 and passes the result to shareFile to build share intents. Playback pauses while an
 * export runs, settings are saved on pause, and banner, interstitial and promotion ads are set up
 * around the share flow.
 */
package com.pelviro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.waynejo.androidndkgif.GifEncoder;
import com.waynejo.androidndkgif.GifEncoder.EncodingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the ShareUri listener: OnShare starts sharing for a chosen service name and
 * OnShareClosed runs after the share panel closes.
 */
public class ShareActivity extends Activity implements ShareUri.OnShareListener {
	private static final String LOG_TAG = CameraActivity.class.getSimpleName();
	private static final int INFO_ACTIVITY_REQUEST_CODE = 1;
	
	/**
	 * Key in a separate preferences file named after the package plus ".appad". Zero means no time
	 * has been recorded yet, -1 means the ad is never shown, and any other value is the time in
	 * milliseconds when the ad was first considered.
	 */
	private static final String PREF_DATE_SHOWN = "date_shown";
	/**
	 * Number of days initAppAd waits after the first recorded time before it shows the promotion
	 * panel.
	 */
	private static final int DAYS_UNTIL_PROMPT = 1;
	
	/**
	 * The direction decides frame order in playback, duration and export: 0 plays first to last, 1
	 * plays last to first, 2 plays forward then backward and so doubles the frame count.
	 */
	private static final int DIRECTION_NORMAL = 0;
	private static final int DIRECTION_INVERSE = 1;
	private static final int DIRECTION_LOOP = 2;
	
	/**
	 * Loop condition for the playback thread; stopPlayingThread clears it and then joins, so the
	 * thread exits after its current frame.
	 */
	private boolean mIsPlayingGif = false;
	/**
	 * Set once a file has been handed to a share target and cleared by setToShare; while false,
	 * Back asks for confirmation before leaving.
	 */
	private boolean mIsShared = false;
	private GifPlayRunnable mPlayingRunnable;
	private Thread mPlayingThread;
	/**
	 * Cached result of the last export, reused by shareOn until an edit or a change in the needed
	 * type sets it to null.
	 */
	private Uri mCurrentUri;
	private String mCurrentUriType;
	private View mAdView;
	
	private EffectThumbnailAdapter mAdapter;
	private int mOrgBitmapWidth;
	private int mOrgBitmapHeight;
	/**
	 * Index of the chosen thumbnail effect, passed to every CameraActivity frame call and saved
	 * under "effect".
	 */
	private int mEffect = 0;
	/**
	 * Frames per second, replaced in onCreate by the saved value or 10. It is a divisor for delays
	 * and durations; the seek bar formula keeps it at 1 or more.
	 */
	private int mFPS = 4;
	private int mDirection = DIRECTION_NORMAL;
	private int mFrame = 0;
	/**
	 * Only tested for emptiness in the default-quality GIF path, where empty text together with no
	 * frame and no touch items selects the native fast step.
	 */
	private String mText = new String();
	private int mTextColor = Color.WHITE;
	private String mFontName = "";
	/**
	 * Gamma, brightness and contrast are read only by the playback loop, which passes them to
	 * CameraActivity.invokeSetAdjust before each frame; the export code shown here does not pass
	 * them itself.
	 */
	private float mGamma = 1.0f;
	private int mBrightness = 0;
	private int mContrast = 0;
	
	/**
	 * Created on first openShare and reused afterwards; onBackPressed uses it to close an open
	 * share panel.
	 */
	private ShareUri mShare;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// Loading AsyncTask here makes its static initialisation run on the main thread; on older
    	// Android versions that binds its internal handler to the main looper.
    	try {
   		 Class.forName("android.os.AsyncTask");
   	} catch (Throwable ignore) {
   	}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SettingsHelper.isFullscreen(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.share);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the settings that onPause saves. Note the fps default here is 10, not the
		// field's initial 4.
		mEffect = prefs.getInt("effect", 0);
		mFPS = prefs.getInt("fps", 10);
		mTextColor = prefs.getInt("text_color", Color.WHITE);
		mFontName = prefs.getString("font_name", "");
		
		// Frame size is read before initUI because the frame list handler sizes the overlay view
		// with these values.
		mOrgBitmapWidth = CameraActivity.invokeGetFrameWidth();
		mOrgBitmapHeight = CameraActivity.invokeGetFrameHeight();
		
		initUI();
		
		// Prepares the native frame source after the UI exists; updateDuration then reads the
		// frame count for the duration labels.
		CameraActivity.invokeGetFramePrepare();
		updateDuration();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Waking the runnable first lets a paused playback thread leave its wait loop, so clearing
		// the flag and joining can finish; any join failure is swallowed.
		mPlayingRunnable.onResume();
		mIsPlayingGif = false;
		try {mPlayingThread.join();} catch (Exception e) {}
		mPlayingThread = null;
		// Flags and cancels a running export so it does not outlive the activity.
		stopExportTask();
	}

	/**
	 * Static monitor shared by every instance; ExportTask.doInBackground holds it for the whole
	 * export, so two exports never run their bodies at the same time.
	 */
	static class ExportLock {
	}
	public static ExportLock lockObject = new ExportLock();

	/**
	 * Builds a fresh runnable each time, so the pause state of an earlier runnable never carries
	 * over; called from onResume.
	 */
	private void startPlayingThread()
	{
		mIsPlayingGif = true;
		mPlayingRunnable = new GifPlayRunnable();
		mPlayingThread = new Thread(mPlayingRunnable);
	    mPlayingThread.start();
	}
	
	/**
	 * Order matters: resume releases a thread blocked in the pause wait, clearing the flag ends
	 * its loops, and join waits until it has stopped before the reference is dropped.
	 */
	private void stopPlayingThread()
	{
		mPlayingRunnable.onResume();
		mIsPlayingGif = false;
		try {mPlayingThread.join();} catch (Exception e) {}
		mPlayingThread = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startPlayingThread();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPlayingThread();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("effect", mEffect);
		editor.putInt("fps", mFPS);
		editor.putInt("text_color", mTextColor);
		editor.putString("font_name", mFontName);
		editor.commit();
	}

	/**
	 * Refreshes the pro and no-ads flags from preferences after the info screen returns; when ads
	 * are now off, it removes the banner and the purchase button.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == INFO_ACTIVITY_REQUEST_CODE) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Config.isPro = prefs.getBoolean("inapp", false);
			Config.noAds = prefs.getBoolean("noads", false);
			if (Config.noAds && mAdView != null) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
				layout.removeView(mAdView);
				mAdView = null;
				
				if (findViewById(R.id.purchase_button) != null)
					findViewById(R.id.purchase_button).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back has three cases: an open share panel is closed, an unshared result asks for
		// confirmation before finishing, and a shared result leaves normally.
		if (mShare != null && findViewById(R.id.backShare).getVisibility()==View.VISIBLE) {
			mShare.close();
		} else 
		if (!mIsShared) {

		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		                finish();
		                break;

		            case DialogInterface.BUTTON_NEGATIVE:
		                //No button clicked
		                break;
		            }
		        }
		    };

		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.back_msg)).setPositiveButton(getString(android.R.string.yes), dialogClickListener)
		        .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Called after every edit: dropping the cached file forces a new export on the next share, and
	 * clearing mIsShared turns the Back confirmation on again.
	 */
	private void setToShare()
	{
		mCurrentUri = null;
		mIsShared = false;
	}
	
	/**
	 * Wires every editing control; each handler writes its field, calls setToShare where the
	 * output changes and shows a short label through setTextInfo.
	 */
	private void initUI() {
		final HorizontalListView l = (HorizontalListView) findViewById(R.id.thumbScrollView);
		mAdapter = new EffectThumbnailAdapter(this); 
		l.setAdapter(mAdapter);
		
		// A click only moves the highlight; the effect itself changes in onItemSelected below.
		l.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				mAdapter.setCurrentIndex(position);
			}
			
		});
		// Selection is what changes the effect: it stores the position as mEffect and invalidates
		// the cached export.
		l.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long i) {
				// Simulate the same behaviour than if the user clicks on the item
				mAdapter.setCurrentIndex(position);
				mEffect = position;
				setToShare();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
          });
		l.setSelection(0);

		((SeekBar) findViewById(R.id.seekBar)).setProgress((mFPS-1)*5);
		((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// Seek progress maps to fps in steps of five: progress 0 to 4 gives 1 fps and 45 gives
			// 10. The setProgress above uses the inverse, so a saved 10 fps starts at 45.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mFPS = progress/5 + 1;
				setToShare();
				
				setTextInfo("" + mFPS);
				updateDuration();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// The three direction buttons act as a radio group by hand: each handler selects itself
		// and deselects the other two.
		findViewById(R.id.directionNormal).setSelected(true);
		findViewById(R.id.directionInverse).setSelected(false);
		findViewById(R.id.directionLoop).setSelected(false);

		// Each direction change also refreshes the duration labels, because loop mode doubles the
		// frame count.
		findViewById(R.id.directionNormal).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDirection = DIRECTION_NORMAL;
				setToShare();
				updateDuration();
				setTextInfo(R.string.button_forward);
				findViewById(R.id.directionNormal).setSelected(true);
				findViewById(R.id.directionInverse).setSelected(false);
				findViewById(R.id.directionLoop).setSelected(false);
			}
		});
		
		findViewById(R.id.directionLoop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDirection = DIRECTION_LOOP;
				setToShare();
				updateDuration();
				setTextInfo(R.string.button_loop);
				findViewById(R.id.directionNormal).setSelected(false);
				findViewById(R.id.directionInverse).setSelected(false);
				findViewById(R.id.directionLoop).setSelected(true);
			}
		});

		findViewById(R.id.directionInverse).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDirection = DIRECTION_INVERSE;
				setToShare();
				updateDuration();
				setTextInfo(R.string.button_backward);
				findViewById(R.id.directionNormal).setSelected(false);
				findViewById(R.id.directionInverse).setSelected(true);
				findViewById(R.id.directionLoop).setSelected(false);
			}
		});
		
		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				openShare();
			}
		});

		initTab();
		
		initAds();
		initAppAd();
		
		// Maps the saved quality to a radio button; any value without its own case, including the
		// fast-dither quality, checks the second button.
		int gif_quality = SettingsHelper.gifQuality(this);
		switch (gif_quality) {
		case SettingsHelper.GIF_DEFAULT_QUALITY:
			((RadioButton) findViewById(R.id.rbQuality1)).setChecked(true);
			break;
		case SettingsHelper.GIF_NORMAL_DITHER_QUALITY:
			((RadioButton) findViewById(R.id.rbQuality3)).setChecked(true);
			break;
		case SettingsHelper.GIF_NORMAL_QUALITY:
			((RadioButton) findViewById(R.id.rbQuality4)).setChecked(true);
			break;
		case SettingsHelper.GIF_HIGH_DITHER_QUALITY:
			((RadioButton) findViewById(R.id.rbQuality5)).setChecked(true);
			break;
		case SettingsHelper.GIF_HIGH_QUALITY:
			((RadioButton) findViewById(R.id.rbQuality6)).setChecked(true);
			break;
		default:
			((RadioButton) findViewById(R.id.rbQuality2)).setChecked(true);
			break;
		}
		
		// The quality menu is an overlay: the button shows it on top, and a tap on the overlay or
		// a new choice hides it.
		findViewById(R.id.btnQuality).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				findViewById(R.id.layoutMenuQuality).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutMenuQuality).bringToFront();
			}
		});
		findViewById(R.id.layoutMenuQuality).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				findViewById(R.id.layoutMenuQuality).setVisibility(View.GONE);
			}
		});
		
		((CheckBox) findViewById(R.id.cbGiphy)).setChecked(SettingsHelper.useGiphy(this));
		// The checkbox state is saved on every tap; checking it first shows the notice, which can
		// uncheck the box again from its negative button.
		findViewById(R.id.cbGiphy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (((CheckBox) findViewById(R.id.cbGiphy)).isChecked())
					showGiphyAlert();
				SettingsHelper.setUseGiphy(ShareActivity.this, ((CheckBox) findViewById(R.id.cbGiphy)).isChecked());
			}});
		
		updateQualityButton();
		
		((RadioGroup) findViewById(R.id.groupQuality))
			.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				// Reads back whichever button is checked and stores the matching constant; the
				// second button saves the fast-dither quality, the inverse of the mapping applied
				// at start.
				public void onCheckedChanged(RadioGroup radioGroup, int i) {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this);
					final SharedPreferences.Editor editor = prefs.edit();
					
					int gif_quality;
					if (((RadioButton) findViewById(R.id.rbQuality1)).isChecked())
						gif_quality = SettingsHelper.GIF_DEFAULT_QUALITY;
					else if (((RadioButton) findViewById(R.id.rbQuality3)).isChecked())
						gif_quality = SettingsHelper.GIF_NORMAL_DITHER_QUALITY;
					else if (((RadioButton) findViewById(R.id.rbQuality4)).isChecked())
						gif_quality = SettingsHelper.GIF_NORMAL_QUALITY;
					else if (((RadioButton) findViewById(R.id.rbQuality5)).isChecked())
						gif_quality = SettingsHelper.GIF_HIGH_DITHER_QUALITY;
					else if (((RadioButton) findViewById(R.id.rbQuality6)).isChecked())
						gif_quality = SettingsHelper.GIF_HIGH_QUALITY;
					else
						gif_quality = SettingsHelper.GIF_FAST_DITHER_QUALITY;
					// commit writes synchronously, so gifQuality reads the new value inside
					// updateQualityButton just below.
					editor.putInt("gif_quality", gif_quality);
					editor.commit();
					findViewById(R.id.layoutMenuQuality).setVisibility(View.GONE);
					updateQualityButton();
					
					// force re-export gif
					mCurrentUri = null;
				}});
		
	}

	/**
	 * Builds the label from the quality_button string plus the name of the saved quality; a value
	 * with no case leaves only the base label.
	 */
	private void updateQualityButton() {
		String str = getResources().getString(R.string.quality_button);
		int quality = SettingsHelper.gifQuality(this);
		switch (quality) {
		case SettingsHelper.GIF_DEFAULT_QUALITY:
			str += " " + getResources().getString(R.string.quality_default);
			break;
		case SettingsHelper.GIF_FAST_DITHER_QUALITY:
			str += " " + getResources().getString(R.string.quality_fast_dither);
			break;
		case SettingsHelper.GIF_NORMAL_DITHER_QUALITY:
			str += " " + getResources().getString(R.string.quality_normal_dither);
			break;
		case SettingsHelper.GIF_NORMAL_QUALITY:
			str += " " + getResources().getString(R.string.quality_normal);
			break;
		case SettingsHelper.GIF_HIGH_DITHER_QUALITY:
			str += " " + getResources().getString(R.string.quality_high_dither);
			break;
		case SettingsHelper.GIF_HIGH_QUALITY:
			str += " " + getResources().getString(R.string.quality_high);
			break;
		}
		((Button) findViewById(R.id.btnQuality)).setText(str);
	}
	
	/**
	 * Sets up five slide-in panels with their tab buttons, plus edit, reset, text, colour, frame,
	 * sticker, font and adjustment controls.
	 */
	private void initTab() {
		initPanel(R.id.tabAdjust, R.id.adjust_panel, R.string.button_adjust);
		initPanel(R.id.tabSpeed, R.id.speed_panel, R.string.button_speed);
		initPanel(R.id.tabText, R.id.text_panel, R.string.button_text);
		initPanel(R.id.tabFrame, R.id.frame_panel, R.string.button_frame);
		initPanel(R.id.tabSticker, R.id.sticker_panel, R.string.button_sticker);

		findViewById(R.id.tabEdit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Helper.startButtonAnim(ShareActivity.this, arg0, 1);

				Intent intent = new Intent(ShareActivity.this, FrameEditActivity.class);
				startActivity(intent);
			}
		});
		
		// Reset clears the text, frame overlay and effect, and moves the effect list back to its
		// first item.
		findViewById(R.id.tabReset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mText = "";
				TouchItemTextView text = ((TouchView) findViewById(R.id.touchView)).getFirstTextItem();
				if (text != null) text.setText("");
				mFrame = 0;
				mEffect = 0;
				((ImageView) findViewById(R.id.frameView)).setImageBitmap(null);
				
				HorizontalListView l = (HorizontalListView) findViewById(R.id.thumbScrollView);
				l.setSelection(0);
			}
		});


		// Applies the saved font to the existing text item; a font asset that fails to load is
		// ignored, so the default typeface stays.
		if (mFontName != null && !mFontName.equalsIgnoreCase("")) {
			try
			{
				Typeface tf = Typeface.createFromAsset(getAssets(), mFontName);
				TouchItemTextView item = ((TouchView) findViewById(R.id.touchView)).getFirstTextItem();
				if (item != null)
					item.setTypeface(tf);
			}
			catch (Exception e) 
			{
			}			
		}
		
		((TouchView) findViewById(R.id.touchView)).setOnItemChangedListener(new TouchView.OnItemChangedListener() {
			// Any change to the overlay items invalidates the cached export; a double tap on a
			// text item opens the text editor.
			@Override
			public void OnItemChanged() {
				setToShare();
			}
			
			@Override
			public void OnItemDoubleTap(TouchItemView item) {
				if (item instanceof TouchItemTextView)
					editText();
			}
		});
		
		// Colour list positions index COLOR directly, so the adapter and this handler must use the
		// same array.
		final HorizontalListView lc = (HorizontalListView) findViewById(R.id.scrollColor);
		lc.setAdapter(new ColorAdapter(this));		
		lc.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				TouchItemTextView item = ((TouchView) findViewById(R.id.touchView)).getFirstTextItem();
				if (item != null)
					item.setColor(COLOR[position]);
				// Stored even when no text item exists yet, so a text item created later in
				// editText takes this colour.
				mTextColor = COLOR[position];
				setToShare();
			}
		});
		
		// Position 0 of the frame list means no frame; applyEffect skips overlays when mFrame is
		// 0.
		final HorizontalListView lf = (HorizontalListView) findViewById(R.id.frameList);
		lf.setAdapter(new FrameAdapter(this));
		
		lf.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// After any frame choice the view gets the original frame size, so the overlay
				// matches the exported image.
				if (position == 0)
					((ImageView) findViewById(R.id.frameView)).setImageBitmap(null);
				else
					((ImageView) findViewById(R.id.frameView)).setImageResource(FrameAdapter.getFrame(position));
				((MyImageView) findViewById(R.id.frameView)).setSize(mOrgBitmapWidth, mOrgBitmapHeight);
				mFrame = position;
				setToShare();
			}
		});
		
		findViewById(R.id.pro_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(Intent.ACTION_VIEW)
		            .setData(Config.marketLinkForPro(ShareActivity.this));
		      startActivity(intent);
			}
		});

		// Stickers marked pro only reveal the pro button with a slide-in animation and add
		// nothing; other stickers hide that button if it is showing and are added to the touch
		// view.
		final HorizontalListView ls = (HorizontalListView) findViewById(R.id.stickerList);
		ls.setAdapter(new StickerAdapter(this));
		ls.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				if (StickerAdapter.isPro(position)) {
					findViewById(R.id.pro_button).setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(ShareActivity.this, R.anim.pro_scroll_in);
					findViewById(R.id.pro_button).startAnimation(anim);
				}
				else
				{
					// The button is set to GONE only when the slide-out animation ends, so it
					// stays visible while it animates away.
					if (findViewById(R.id.pro_button).getVisibility() != View.GONE) {
						Animation anim = AnimationUtils.loadAnimation(ShareActivity.this, R.anim.pro_scroll_out);
						anim.setAnimationListener(new AnimationListener() {
							@Override public void onAnimationStart(Animation animation) {}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override public void onAnimationEnd(Animation animation) {
								findViewById(R.id.pro_button).setVisibility(View.GONE);
							}
						});
						findViewById(R.id.pro_button).startAnimation(anim);
					}

					((TouchView) findViewById(R.id.touchView)).addBitmapItem(StickerAdapter.getSticker(position));

					AnalyticsHelper.sendEvent(ShareActivity.this, "UX", "sticker_"+position);
					setToShare();
				}
			}
		});
		
		// Removes the selected touch item and invalidates the cached export.
		findViewById(R.id.stickerRemove).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
		  	((TouchView) findViewById(R.id.touchView)).removeCurrentItem();
				setToShare();
			}});
		
		findViewById(R.id.edittext_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				editText();
			}});
		
		// mFontName and the cache are updated only when the typeface loads; a failed load leaves
		// the previous font in place.
		findViewById(R.id.font_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DialogFont.open(ShareActivity.this, new DialogFont.OnFontSelectedListener() {
					@Override
					public void fontSelected(String font) {
						try
						{
							Typeface tf = Typeface.createFromAsset(getAssets(), font);
							TouchItemTextView item = ((TouchView) findViewById(R.id.touchView)).getFirstTextItem();
							if (item != null)
								item.setTypeface(tf);
							mFontName = font;
							setToShare();
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
		
		
		// adjust
		mAdjustIndex = 0;
		// The adjustment seek bar is shared by three values, and mAdjustIndex chooses which one it
		// edits: 0 brightness, 1 contrast, 2 gamma. Brightness and contrast use progress minus 50,
		// so 0 sits at 50.
		findViewById(R.id.brightnessAdjust).setSelected(true);
		((SeekBar) findViewById(R.id.adjustSeekBar)).setProgress(mBrightness + 50);
		// Switching the edited value moves the bar to that value's position; setProgress also
		// fires onProgressChanged, which writes back the same value and invalidates the cache.
		findViewById(R.id.brightnessAdjust).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTextInfo(R.string.button_brightness);
				mAdjustIndex = 0;
				((SeekBar) findViewById(R.id.adjustSeekBar)).setProgress(mBrightness + 50);
				findViewById(R.id.brightnessAdjust).setSelected(true);
				findViewById(R.id.contrastAdjust).setSelected(false);
				findViewById(R.id.gammaAdjust).setSelected(false);
			}
		});
		
		findViewById(R.id.contrastAdjust).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTextInfo(R.string.button_contrast);
				mAdjustIndex = 1;
				((SeekBar) findViewById(R.id.adjustSeekBar)).setProgress(mContrast + 50);
				findViewById(R.id.brightnessAdjust).setSelected(false);
				findViewById(R.id.contrastAdjust).setSelected(true);
				findViewById(R.id.gammaAdjust).setSelected(false);
			}
		});

		// Gamma maps to progress times two over a hundred, so gamma 1.0 sits at 50 and 1.5 at 75.
		findViewById(R.id.gammaAdjust).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTextInfo(R.string.button_gamma);
				mAdjustIndex = 2;
				((SeekBar) findViewById(R.id.adjustSeekBar)).setProgress((int) (mGamma*100.0/2.0));
				findViewById(R.id.brightnessAdjust).setSelected(false);
				findViewById(R.id.contrastAdjust).setSelected(false);
				findViewById(R.id.gammaAdjust).setSelected(true);
			}
		});
		
		// Resets all three values; both mappings place the neutral value at 50, so the bar always
		// goes to 50.
		findViewById(R.id.resetAdjust).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mBrightness = mContrast = 0;
				mGamma = 1.0f;
				setToShare();
				if (mAdjustIndex == 2)
					((SeekBar) findViewById(R.id.adjustSeekBar)).setProgress((int) (mGamma*100.0/2.0));
				else
					((SeekBar) findViewById(R.id.adjustSeekBar)).setProgress(50);
			}
		});
		
		((SeekBar) findViewById(R.id.adjustSeekBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// Writes the value chosen by mAdjustIndex. For example, progress 75 gives brightness
			// or contrast 25, or gamma 1.50.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setToShare();
				if (mAdjustIndex == 0) {
					mBrightness = progress-50;
					setTextInfo("" + mBrightness);
				} else
				if (mAdjustIndex == 1) {
					mContrast = progress-50;
					setTextInfo("" + mContrast);
				} else {
					mGamma = progress * 2f / 100;  
					setTextInfo(String.format("%.2f", mGamma));
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
	}
	
	/**
	 * Hides the ad bar while the dialog is open and restores it after an edit. With no text item
	 * it creates one in the current text colour; otherwise it replaces the existing text.
	 */
	private void editText() {
		findViewById(R.id.adLayout).setVisibility(View.GONE);
		final TouchItemTextView item = ((TouchView) findViewById(R.id.touchView)).getFirstTextItem();
		DialogEditText.open(this, (item!=null?item.getText():""), new DialogEditText.OnTextEditedListener() {
			@Override
			public void textEdited(String text) {
				if (item == null) {
					TouchItemTextView newitem = ((TouchView) findViewById(R.id.touchView)).addTextItem(text);
					if (newitem != null)
						newitem.setColor(mTextColor);
				} else {
					item.setText(text);
				}
				mText = text;
				setToShare();

				findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Tapping a tab shows its label and slides its panel in; each panel's own thumb_back view
	 * slides it out again.
	 */
	private void initPanel(int id, final int id_panel, final int id_string) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Helper.startButtonAnim(ShareActivity.this, arg0, 1);
				setTextInfo(id_string);
				openPanel(id_panel);
			}
		});

		findViewById(id_panel).findViewById(R.id.thumb_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				closePanel(id_panel);
			}
		});
    }
	
	/**
	 * Which adjustment the shared seek bar edits: 0 brightness, 1 contrast, 2 gamma.
	 */
	private int mAdjustIndex = 0;

	/**
	 * The panel becomes visible before animating in, and the main controls (layout1) are hidden
	 * only when the animation ends, so they never vanish early.
	 */
	private void openPanel(int id) {
		Animation anim = AnimationUtils.loadAnimation(ShareActivity.this, R.anim.panel_in);
		anim.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				findViewById(R.id.layout1).setVisibility(View.GONE);
			}
		});
		findViewById(id).setVisibility(View.VISIBLE);
		findViewById(id).startAnimation(anim);
	}
	
	/**
	 * Reverse of openPanel: the main controls come back at once and the panel is hidden when its
	 * slide-out ends.
	 */
	private void closePanel(final int id) {
		findViewById(R.id.layout1).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(ShareActivity.this, R.anim.panel_out);
		anim.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(id).setVisibility(View.GONE);
			}
		});
		findViewById(id).startAnimation(anim);
	}

	/**
	 * Creates ShareUri and the three export-mode buttons only once. Each mode button saves the
	 * mode, toggles Facebook and Instagram, and shows the quality button only for auto and GIF.
	 */
	private void openShare() {
		if (mShare == null) {
			mShare = new ShareUri(this, true);
			mShare.setOnShareListener(this);
			mShare.setText("GifMe", "#GifMe");
			mShare.setMimeType("image/gif");

			findViewById(R.id.btnAuto).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					findViewById(R.id.btnAuto).setSelected(true);
					findViewById(R.id.btnGif).setSelected(false);
					findViewById(R.id.btnMp4).setSelected(false);
					SettingsHelper.setExportMode(ShareActivity.this, SettingsHelper.ExportAsAuto);
					Helper.startButtonAnim(ShareActivity.this, arg0, 1);
					mShare.enableService(ShareUri.SHARE_FACEBOOK, true);
					mShare.enableService(ShareUri.SHARE_INSTAGRAM, true);
					findViewById(R.id.btnQuality).setVisibility(View.VISIBLE);
					findViewById(R.id.cbGiphy).setVisibility(View.GONE);
				}
			});

			findViewById(R.id.btnGif).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					findViewById(R.id.btnAuto).setSelected(false);
					findViewById(R.id.btnGif).setSelected(true);
					findViewById(R.id.btnMp4).setSelected(false);
					SettingsHelper.setExportMode(ShareActivity.this, SettingsHelper.ExportAsGif);
					Helper.startButtonAnim(ShareActivity.this, arg0, 1);
					Helper.showMessage(ShareActivity.this, R.string.gif_message);
					mShare.enableService(ShareUri.SHARE_FACEBOOK, false);
					mShare.enableService(ShareUri.SHARE_INSTAGRAM, false);
					findViewById(R.id.btnQuality).setVisibility(View.VISIBLE);
					findViewById(R.id.cbGiphy).setVisibility(View.GONE);
				}
			});

			findViewById(R.id.btnMp4).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					findViewById(R.id.btnAuto).setSelected(false);
					findViewById(R.id.btnGif).setSelected(false);
					findViewById(R.id.btnMp4).setSelected(true);
					SettingsHelper.setExportMode(ShareActivity.this, SettingsHelper.ExportAsMp4);
					Helper.startButtonAnim(ShareActivity.this, arg0, 1);
					mShare.enableService(ShareUri.SHARE_FACEBOOK, true);
					mShare.enableService(ShareUri.SHARE_INSTAGRAM, true);
					findViewById(R.id.btnQuality).setVisibility(View.GONE);
					findViewById(R.id.cbGiphy).setVisibility(View.GONE);
				}
			});
			
		}
		
		// On every open the mode buttons are re-synced from the saved mode; any mode other than
		// GIF or MP4 selects auto.
		mShare.open();
		
		findViewById(R.id.btnAuto).setSelected(false);
		findViewById(R.id.btnGif).setSelected(false);
		findViewById(R.id.btnMp4).setSelected(false);
		int mode = SettingsHelper.exportMode(this);
		if (mode == SettingsHelper.ExportAsGif) {
			findViewById(R.id.btnGif).setSelected(true);
		} else if (mode == SettingsHelper.ExportAsMp4) {
			findViewById(R.id.btnMp4).setSelected(true);
		} else {
			findViewById(R.id.btnAuto).setSelected(true);
		}
		
		// Facebook and Instagram are turned off only in GIF-only mode.
		mShare.enableService(ShareUri.SHARE_FACEBOOK, mode != SettingsHelper.ExportAsGif);
		mShare.enableService(ShareUri.SHARE_INSTAGRAM, mode != SettingsHelper.ExportAsGif);
		
		// loadAd
		loadAd();
		if (SettingsHelper.useGiphy(this))
			showGiphyAlert();
	}
	
	@Override
	public void OnShareClosed() {
		// interstitial
		initInterAds();
	}
	
	/**
	 * Counts share-panel openings in "inter_ad" when ads may show; only every fourth opening
	 * (counts 4, 8, 12 and so on) creates an interstitial.
	 */
	private void loadAd() {
		if (!Config.isPro && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && MyAdView.canShowAd(this)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int ad_count = prefs.getInt("inter_ad", 0);
			SharedPreferences.Editor editor = prefs.edit();
			ad_count++;
			editor.putInt("inter_ad", ad_count);
			editor.commit();		
			if (ad_count%4 == 0) {
				MyAdView.createAdInterstitial(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
			}
		}
	}

	private boolean showAd() {
		return !Config.isPro && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * The global no-ads flag only goes from false to true here: a stored true turns it on, and a
	 * false preference never clears it.
	 */
	private void initAds() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean no_ads = prefs.getBoolean("noads", false);
		if (!Config.noAds)
			Config.noAds = no_ads;
		if (!Config.noAds) {
			if (findViewById(R.id.purchase_button) != null) 
				findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
				        Intent intent = new Intent(Intent.ACTION_VIEW)
				            .setData(Config.marketLinkForPro(ShareActivity.this));
				      startActivity(intent);
					}
				});
			
			// createAdBanner may return null, in which case nothing is added to the ad layout.
			mAdView = MyAdView.createAdBanner(this, "YOUR_BANNER_AD_UNIT_ID");
			if (mAdView != null) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
				layout.addView(mAdView);
			}
		} else {
			if (findViewById(R.id.purchase_button) != null)
				findViewById(R.id.purchase_button).setVisibility(View.GONE);
		}
	}
	
	void initInterAds() {
	}
	
	@Override
	public void OnShare(String name) {
		shareOn(name);
	}
	
	/**
	 * Does nothing for a null uri. Otherwise it logs analytics, marks the result as shared, then
	 * handles three cases: "save" shows a toast, "send" opens a plain chooser, and any other name
	 * opens a chooser limited to matching apps.
	 */
	private void shareFile(String name, Uri uri, String type) {
		if (uri != null) {
			AnalyticsHelper.sendEvent(this, "UX", "effect_" + mEffect);
			if (mFontName != null)
				AnalyticsHelper.sendEvent(this, "UX", "font_" + mFontName);
			AnalyticsHelper.sendEvent(this, "UX", "frame_" + mFrame);
			AnalyticsHelper.sendEvent(this, "UX", name);
		
			mIsShared = true;
			
			if (name.equals("save")) {
				Toast.makeText(this, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
			} else
			if (name.equals("send")) {
				// A generic send of the file itself, with a fixed subject and empty text, through
				// the system chooser.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
				sharingIntent.setType(type);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by GifMe");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			} else {
				// Lists every activity that accepts a send of this type and keeps those whose
				// package name, or lower-cased class name, contains the service name.
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType(type);
				List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
				if (!resInfo.isEmpty()) {
				    for (ResolveInfo info : resInfo) {
				        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
				        // An https uri is a web link, so it is sent as plain text rather than as a
				        // file stream.
				        targetedShare.setType(uri.toString().startsWith("https")?"text/plain":type);
				        if (info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
					        if (uri.toString().startsWith("https")) {
						        targetedShare.putExtra(Intent.EXTRA_TEXT, uri.toString());
					        } else {
						        if (SettingsHelper.useTag(this))
						        	targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, "#GifMe #xnview");
						        targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made with GifMe");
						        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
					        }
				            targetedShare.setPackage(info.activityInfo.packageName);
				            targetedShareIntents.add(targetedShare);
				        }
				    }
				    // If nothing matched, nothing is launched. Otherwise the first match becomes
				    // the chooser's main intent and the rest go in as initial intents, so every
				    // match is offered.
				    if (targetedShareIntents.size() != 0) {
				        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				        startActivity(chooserIntent);
				    }
				}
			}
		}
	}
	
	/**
	 * Picks GIF or video for the service, drops the cache when its type no longer fits, warns
	 * about short Instagram videos, then shares the cached file or starts an export.
	 */
	private void shareOn(String name) {
		// GIF is the default. Facebook without Giphy, Flickr and Instagram get video. The MP4
		// export mode forces video and the GIF mode forces GIF, overriding this choice.
		boolean use_gif = !((name.startsWith("face") && !SettingsHelper.useGiphy(this)) || name.startsWith("flickr") || name.startsWith("instagram"));
		if (SettingsHelper.exportMode(this) == SettingsHelper.ExportAsMp4)
			use_gif = false;
		else if (SettingsHelper.exportMode(this) == SettingsHelper.ExportAsGif)
			use_gif = true;
		
		if (mCurrentUriType != null) {
			if (use_gif && !mCurrentUriType.startsWith("image/gif"))
				mCurrentUri = null;
			else if (!use_gif && mCurrentUriType.startsWith("image/gif"))
				mCurrentUri = null;
		}
		
		// Warns only; the export still runs. For example, 8 frames at 4 fps give 2 seconds and
		// trigger the message, while loop mode doubles it to 4 seconds and does not.
		if (!use_gif && name.startsWith("instagram")) {
			int count = CameraActivity.invokeGetNumberOfFrames();
			float duration = ((float)(mDirection==DIRECTION_LOOP ? count*2 : count)) / mFPS;
			if (duration < 3)
				Helper.showMessage(this, "Instagram accept only to share video of more than 3 seconds\n\n"+
			"Please slow down your animation or change number of frames in settings.");
		}
		
		if (mCurrentUri != null) {
			shareFile(name, mCurrentUri, mCurrentUriType);
		} else {
			mExportTask = new ExportTask(name).execute();
		}
	}

	private MediaScannerConnection msConn = null;

	/**
	 * The connection is stored in a field because the callbacks use it: it scans once connected
	 * and disconnects once the scan completes.
	 */
	private void scanPhoto(final String imageFileName) {
		msConn = new MediaScannerConnection(ShareActivity.this,
				new MediaScannerConnectionClient() {
					public void onMediaScannerConnected() {
						try {
							msConn.scanFile(imageFileName, null);
						} catch (IllegalStateException ise) {
							// msConn is no longer available
						}
					}

					public void onScanCompleted(String path, Uri uri) {
						msConn.disconnect();
					}
				});
		msConn.connect();		
	}

    /**
     * Draws onto bm in place, in this order: touch items (text and stickers), then the chosen
     * frame stretched to the full bitmap, then the watermark. Any exception is printed and the
     * frame is left partly drawn.
     */
    private void applyEffect(Bitmap bm, Typeface typeface, Matrix _matrix, Bitmap watermark) {
		try {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAntiAlias(true);
			Canvas canvas = new Canvas(bm);

			TouchView touchView = (TouchView) findViewById(R.id.touchView);
			touchView.drawItems(getResources(), canvas, paint);

			// The frame texture is decoded again for every exported frame and recycled straight
			// after drawing.
			if (mFrame != 0) {
				Bitmap texture = BitmapFactory.decodeResource(getResources(), FrameAdapter.getFrame(mFrame));
				if (texture != null) {
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
					canvas.drawBitmap(texture, null, rect, paint);
					texture.recycle();
				}
			}
			if (watermark != null) {
				// watermark in the bottom right corner, 8% of the image height
				int h = bm.getHeight()*8/100;
				// Width keeps the watermark's aspect ratio. For example, a 480-pixel-high image
				// gives h = 38, and a 200 by 100 watermark then gets w = 76.
				int w = watermark.getWidth()*h/watermark.getHeight();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				Rect rect = new Rect(bm.getWidth()-w, bm.getHeight()-h, bm.getWidth(), bm.getHeight());
				canvas.drawBitmap(watermark, null, rect, paint);
			}
    	} catch (Exception ignore) {
    		ignore.printStackTrace();
    	}
    	return;
    }

    private AsyncTask<?, ?, ?> mExportTask;

	/**
	 * Only a running task is flagged and cancelled; the flag lets the export loops stop between
	 * frames. The reference is cleared in every case.
	 */
	private void stopExportTask() {
		if (mExportTask != null 
				&& mExportTask.getStatus() == AsyncTask.Status.RUNNING) {
			((ExportTask) mExportTask).mTaskStopped = true;
			mExportTask.cancel(true);
		}
		mExportTask = null;
	}

	/**
	 * Shows the notice unless "giphy_show" is true. Both buttons store the "don't show again"
	 * checkbox into that key, and the negative button also unchecks the Giphy option on screen.
	 */
	private void showGiphyAlert() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		View eulaLayout = LayoutInflater.from(this).inflate(R.layout.giphy_alert, null);
		final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
		adb.setView(eulaLayout);
		adb.setTitle("Attention");
		adb.setMessage(R.string.giphy_msg);
		adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean checkBoxResult = false;
				if (dontShowAgain.isChecked())
					checkBoxResult = true;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("giphy_show", checkBoxResult);
				editor.commit();
			}
		});
		adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean checkBoxResult = false;
				if (dontShowAgain.isChecked())
					checkBoxResult = true;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("giphy_show", checkBoxResult);
				editor.commit();
				((CheckBox) findViewById(R.id.cbGiphy)).setChecked(false);
			}
		});
		boolean skipMessage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("giphy_show", false);
		if (!skipMessage)
			adb.show();
	}

	/**
	 * Runs the export off the main thread. onPreExecute shows a progress dialog and pauses
	 * playback, doInBackground writes the file, and onPostExecute deletes failed output or caches
	 * it and shares it.
	 */
	class ExportTask extends AsyncTask<Object, Integer, String> {
		private ProgressDialog mDialog;
		/**
		 * Zero means success; any non-zero value stops the loops, is shown to the user and causes
		 * the output file to be deleted.
		 */
		private int mError = 0;
		private boolean mHaveItems = false;
		private Typeface mTypeface;
		private String mServiceName;
		/**
		 * Volatile because the dialog's Cancel button and stopExportTask set it on the main thread
		 * while the export loops read it in the background.
		 */
		private volatile boolean mTaskStopped = false;
		
		public ExportTask(String name) {
			mServiceName = name;
		}

		@Override
		protected String doInBackground(Object... arg0) {
			// The whole export holds the static lock, so exports from any instance run one after
			// another.
			synchronized (lockObject) {
		    	String saved_folder = SettingsHelper.getOutputFolder(ShareActivity.this);
		    	Date date = Calendar.getInstance().getTime();
		    	// The timestamp has one-second resolution and is appended directly to the output
		    	// folder string, which therefore has to end with a separator.
		    	String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(date);
		    	String filename = saved_folder + timeStamp;

		    	Bitmap watermark = null;
		    	boolean use_watermark = SettingsHelper.useWatermark(ShareActivity.this);
		    	boolean use_highres = SettingsHelper.useHighResolution(ShareActivity.this);
		    	// A custom watermark is used only for pro users who have set one; otherwise the
		    	// built-in drawable is used. A load failure leaves the watermark null, and then
		    	// none is drawn.
		    	if (use_watermark) {
		    		try {
		    			if (!SettingsHelper.customWatermark(ShareActivity.this).isEmpty() && Config.isPro)
		    				watermark = ImageTools.loadBitmap(SettingsHelper.customWatermark(ShareActivity.this), 200, 200, true);
		    			else
		    				watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
		    		} catch (Exception e) {}
		    	}
				// Same rule as in shareOn. The two must agree, or the type cached in onPostExecute
				// may not match the format shareOn checked.
				boolean use_gif = !((mServiceName.startsWith("face") && !SettingsHelper.useGiphy(ShareActivity.this)) 
						|| mServiceName.startsWith("flickr")
						|| mServiceName.startsWith("instagram"));
				
				if (SettingsHelper.exportMode(ShareActivity.this) == SettingsHelper.ExportAsMp4)
					use_gif = false;
				else if (SettingsHelper.exportMode(ShareActivity.this) == SettingsHelper.ExportAsGif)
					use_gif = true;
				
		    	if (use_gif) {
		    		mError = 0;
		    		filename = filename + ".gif";

		    		int quality = SettingsHelper.gifQuality(ShareActivity.this);
		    		// Default quality uses the native GIF writer; the other qualities go through
		    		// GifEncoder further down.
		    		if (quality == SettingsHelper.GIF_DEFAULT_QUALITY) { 
		    			int duration;
		    			
		    			// The millisecond delay divided by ten. For example, 4 fps gives 1000 / 4
		    			// / 10 = 25 and 10 fps gives 10.
		    			duration = 1000 / mFPS / 10;
		    			
		    			int count = CameraActivity.invokeGifCreateStart(filename, 80, duration, mEffect, watermark, use_highres?1:0, mDirection);
		    			for (int i = 0; i < count && mError == 0 && !mTaskStopped; i++) {
		    				 // With no frame, no text and no touch items there is nothing to draw,
		    				 // so the native side builds the frame itself; otherwise the frame is
		    				 // fetched, drawn over and passed back.
		    				 if (mFrame == 0 && mText.equals("") && !mHaveItems)
		    					 CameraActivity.invokeGifCreateStep(i, mEffect, watermark, use_highres?1:0, mDirection); 
		    				 else {
			    				Bitmap bm = CameraActivity.invokeGifCreateGet(i, mEffect, use_highres?1:0, mDirection);
			    				if (bm == null) {
			    					mError = 1;
			    				} else {
					    			 applyEffect(bm, mTypeface, null, use_watermark?watermark:null);
					    			 mError = CameraActivity.invokeGifCreateStep2(i, bm, mDirection);
					    			 bm.recycle();
			    				}
		    				 }
			    			 // Progress reaches 100 * (count - 1) / count at most. For example, 20
			    			 // frames end at 95.
			    			 publishProgress(100 * i/count); 
		    			}
		    			// Finish is called only when the start reported frames, even if the loop
		    			// stopped early because of an error or a cancel.
		    			if (count > 0) CameraActivity.invokeGifCreateFinish();
		    		} else {
		    			// The non-default path takes its size and frame count from the native GIF
		    			// helpers for the chosen direction and resolution, then encodes with
		    			// GifEncoder.
		    			int w = CameraActivity.invokeGifCreateGetWidth(use_highres?1:0, mDirection);
		    			int h = CameraActivity.invokeGifCreateGetHeight(use_highres?1:0, mDirection);
		    			int count = CameraActivity.invokeGifCreateGetCount(mDirection);
		    			boolean dither;
		    			EncodingType gif_quality;
		    			// Normal qualities use the low-memory encoder and high qualities the
		    			// stable high-memory one, each with or without dither; any other value,
		    			// including fast dither, uses the simple fast encoder with dither.
		    			switch (quality) {
		    			case SettingsHelper.GIF_NORMAL_DITHER_QUALITY: gif_quality = EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY; dither = true; break;
		    			case SettingsHelper.GIF_NORMAL_QUALITY: gif_quality = EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY; dither = false; break;
		    			
		    			case SettingsHelper.GIF_HIGH_DITHER_QUALITY: gif_quality = EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY; dither = true; break;
		    			case SettingsHelper.GIF_HIGH_QUALITY: gif_quality = EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY; dither = false; break;
		    			default: gif_quality = EncodingType.ENCODING_TYPE_SIMPLE_FAST; dither = true; break;
		    			}
		    			try {
			    		    final GifEncoder gifEncoder = new GifEncoder();
			    		    gifEncoder.init(w, h, filename, gif_quality);
			    		    gifEncoder.setDither(dither);
			    			for (int i = 0; i < count && !mTaskStopped; i++) {
				    			 Bitmap bm = CameraActivity.invokeGifCreateGet(i, mEffect, use_highres?1:0, mDirection);
				    			 if (bm != null) {
					    			 applyEffect(bm, mTypeface, null, use_watermark?watermark:null);
					    	         // This encoder takes the delay in milliseconds, so 4 fps
					    	         // gives 250.
					    	         gifEncoder.encodeFrame(bm, 1000/mFPS);
					    	         bm.recycle();
				    			 }
				    			 publishProgress(100 * i/count); 
			    			}
			    			gifEncoder.close();
		    			} catch (Exception e) {mError = 1;}
		    		}
		    		
		    	} else {
		    		
		    		// Video export writes an .mp4 file built from frames taken directly from the
		    		// frame store.
		    		filename = filename + ".mp4";
		    		
					final int w = CameraActivity.invokeGetFrameWidth();
					final int h = CameraActivity.invokeGetFrameHeight();
					final int count = CameraActivity.invokeGetNumberOfFrames();
		
					boolean force_mp4 = false;
					if (force_mp4) {
						VideoGenerator.VideoConfig cfg = new VideoGenerator.VideoConfig();
						cfg.frameCount = count;
						cfg.frameWidth = w;
						cfg.frameHeight = h;
						cfg.bitRate = 256*1024;
						cfg.frameRate = mFPS;
						cfg.framesBetweenIFrames = 1;
						
						try {
							int count2 = mDirection==DIRECTION_LOOP ? count*2 : count;
							VideoGenerator v = new VideoGenerator(cfg, filename);
							for (int i = 0; i < count2 && mError == 0 && ! mTaskStopped; i++) {
								Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
								if (mDirection==DIRECTION_LOOP && i>=count)
									CameraActivity.invokeGetFrame(count-(i-count)-1, bitmap, mEffect);
								else
									CameraActivity.invokeGetFrame(mDirection==DIRECTION_INVERSE ? count-i-1 : i, bitmap, mEffect);
								applyEffect(bitmap, mTypeface, null, use_watermark?watermark:null);
								if (bitmap == null)
									break;
								v.addFrame(bitmap);
								
								bitmap.recycle();
							}
							v.close();
		
						} catch (Exception ignore) {
							// ignore
						}
					} else {
						// Returns the same file name it was given.
						filename = exportAsMp4(filename, watermark);
					}
		    	}
		    	return filename;
			}
		}

		/**
		 * Builds the frame order for the chosen direction, repeats it when the clip is under three
		 * seconds, draws the overlays, trims the width to a multiple of four and encodes each
		 * frame at mFPS.
		 */
		private String exportAsMp4(String filename, Bitmap watermark) {
			final int w = CameraActivity.invokeGetFrameWidth();
			final int h = CameraActivity.invokeGetFrameHeight();
			final int count = CameraActivity.invokeGetNumberOfFrames();

			mError = 0;
			int fps = mFPS;
			try {
				// Loop direction plays each frame twice, forward then backward, so 6 frames give
				// count2 = 12.
				int count2 = mDirection==DIRECTION_LOOP ? count*2 : count;
				int loop = 1;
				float duration = ((float)count2) / fps;
				// repeat short animations so the video lasts at least 3 seconds
				if (duration < 3)
					loop = (int)((float)(fps*3)/count2+0.5);
				
				MySequenceEncoder sequenceEncoder = new MySequenceEncoder(new File(filename), fps);
				// The repeat count is rounded. For example, fps 4 with 5 frames lasts 1.25 s, so
				// loop = (int)(12 / 5 + 0.5) = 2, giving 10 frames and 2.5 s, which can still be
				// under three seconds.
				int total = count2 * loop;
				int current = 0;
				
				for (int j = 0; j < loop && mError == 0; j++) {
					for (int i = 0; i < count2 && mError == 0 && ! mTaskStopped; i++) {
						Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						// Maps the output position to a source frame. For count 5 in loop mode,
						// positions 0 to 9 read frames 0,1,2,3,4,4,3,2,1,0; inverse reads 4 down
						// to 0.
						if (mDirection==DIRECTION_LOOP && i>=count)
							CameraActivity.invokeGetFrame(count-(i-count)-1, bitmap, mEffect);
						else
							CameraActivity.invokeGetFrame(mDirection==DIRECTION_INVERSE ? count-i-1 : i, bitmap, mEffect);
						applyEffect(bitmap, mTypeface, null, watermark);
						// rescale if not multiple of 4
						if ((bitmap.getWidth()&3) != 0) {
							// Clearing the low two bits rounds the width down to a multiple of
							// four, and the height is scaled to match. For example, 642x480
							// becomes 640x478. If scaling fails, the original bitmap is kept.
							int dst_width = bitmap.getWidth()&~3;
							int dst_height = bitmap.getHeight() * dst_width / bitmap.getWidth();
							Bitmap tmp = ImageTools.scaleImage(bitmap, dst_width, dst_height, ImageView.ScaleType.FIT_XY);
							if (tmp != null) {
								bitmap.recycle();
								bitmap = tmp;
							}
						}
						if (bitmap == null)
							mError = 1;
						sequenceEncoder.encodeImage(bitmap);
						bitmap.recycle();
						
						// Progress is counted over all repeats, so it climbs once across the whole
						// video rather than once per repeat.
						publishProgress(100 * current/total); 
						current++;
					}
				}
				sequenceEncoder.finish();
				
			} catch (IOException e) {
				e.printStackTrace();
				mError = 1;
			}
			
			return filename;
		}

		@Override
		public void onProgressUpdate(Integer... value) {
			// Runs on the main thread; values are the 0 to 100 percentages published by the loops.
			mDialog.setProgress(value[0]);
		}

		@Override
		protected void onPreExecute() {
			// Keeps the screen on during export and loads the font before the background work
			// starts. The typeface is passed on to applyEffect with each frame.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (mFontName != null && !mFontName.equalsIgnoreCase(""))
				mTypeface = Typeface.createFromAsset(getAssets(), mFontName);
			
			// Counted here on the main thread, because doInBackground uses it to choose between
			// the native fast step and full drawing.
			mHaveItems = ((TouchView) findViewById(R.id.touchView)).itemsCount() != 0;
			
			String title = ShareActivity.this.getResources().getString(R.string.please_wait);
			String text = ShareActivity.this.getResources().getString(R.string.saving_image);
			mDialog = new ProgressDialog(ShareActivity.this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setTitle(title);
			mDialog.setMessage(text);
			mDialog.setCancelable(false);
			mDialog.setMax(100);
			// Cancel only raises the flag and closes the dialog; the loops stop at the next frame
			// and onPostExecute then deletes the partial file.
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	mTaskStopped = true;
			        dialog.dismiss();
			    }
			});
			mDialog.show();
			
			// Pauses the preview loop while the export runs; onPostExecute resumes it.
			mPlayingRunnable.onPause();
		}

		@Override
		protected void onPostExecute(String result) {
			// Screen-on flag and playback are restored before any error is shown, so both come
			// back even after a failed export.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			mPlayingRunnable.onResume();
			if (mError != 0)
				Helper.showMessage(ShareActivity.this, "Error : " + mError);
			// A cancelled or failed export leaves a partial file behind. It is deleted, and
			// nothing is shared or cached.
			if ((mTaskStopped || mError != 0) && result != null) {
				new File(result).delete();
				result = null;
			}
			
			if (result != null) {
				scanPhoto(result);
				// The type follows the file extension, and shareOn later reads it to decide
				// whether the cached file fits.
				mCurrentUriType = result.endsWith(".gif") ? "image/gif" : "video/*";

				// A result starting with https is a web address and is parsed as-is; a local path
				// becomes a file uri. Either becomes the new cache.
				if (result.startsWith("https")) {
					shareFile(mServiceName, mCurrentUri = Uri.parse(result), mCurrentUriType);
				} else {
					shareFile(mServiceName, mCurrentUri = Uri.fromFile(new File(result)), mCurrentUriType);
				}
			}
			// Dismissal can fail if the window is already gone, so its errors are ignored.
			try{mDialog.dismiss();} catch (Exception ignore) {}
		}
		
		@Override
		protected void onCancelled() {
		}

		/**
		 * Uploads the file as multipart form data and blocks on the response. It returns a
		 * giphy.com gif page address built from data.id, or the local filename when the request or
		 * the parsing fails.
		 */
		private String postOnGiphy(String filename) {	
			AsyncHttpPost post = new AsyncHttpPost("http://upload.giphy.com/v1/gifs");
			MultipartFormDataBody body = new MultipartFormDataBody();       
			body.addFilePart("file", new File(filename));
			body.addStringPart("api_key", "YOUR_GIPHY_API_KEY");
			post.setBody(body);

			Future<String> result = AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			    @Override
			    public void onCompleted(Exception ex, AsyncHttpResponse source, String result) {
			        if (ex != null) {
			            ex.printStackTrace();
			            return;
			        }
			    }
			});
			String id = "";
			try {
				System.out.println("Server says: " + result.get());
				// get() blocks until the response arrives, and the second call returns the same
				// completed result.
				JSONObject object = new JSONObject(result.get());
				JSONObject data = object.getJSONObject("data");
				id = data.getString("id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!id.isEmpty()) {
				return "https://giphy.com/gifs/" + id;
			} else
				return filename;		
		}
	}
	
	/**
	 * Colour palette in list order; ColorAdapter paints entry i at position i, and the colour list
	 * click applies COLOR[position].
	 */
	public static final int[] COLOR = new int[]{
		-1, -333252, -20161, -502182, -1225216, -7324629, -49768,
		-1415425, -7855136, -11780942, -13805133, -12747009, -15293986, -15618658,
		-10688886, -16734651, -6105288, -3355444, -5857634, -9211021, -14540254};

	/**
	 * One item per COLOR entry; getItem returns null because only the position is used.
	 */
	class ColorAdapter extends BaseAdapter {
		private Context mContext;

		public ColorAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return COLOR.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled view is reused as-is and only recoloured. A new one is a LinearLayout
		 * wrapping a child of color_item_width, and the background is set on the outer layout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				LinearLayout ll = new LinearLayout(mContext);
				View v = new View(mContext);
				ll.addView(v);
				int d = getResources().getDimensionPixelSize(R.dimen.color_item_width);
				v.setLayoutParams(new LinearLayout.LayoutParams(d, ViewGroup.LayoutParams.MATCH_PARENT));
				view = ll;
			} else {
				view = convertView;
			}
			view.setBackgroundColor(COLOR[position]);
			return view;
		}
	}

	/**
	 * Preview loop run on its own thread. It fetches each frame in the current direction, hands it
	 * to the UI thread through mHandler and sleeps 1000 / mFPS milliseconds, until mIsPlayingGif
	 * is cleared.
	 */
	class GifPlayRunnable implements Runnable {
		private Object mPauseLock = new Object();
		private volatile boolean mPaused = false;
		
		public void run()
		{
	      	// Frame count and size are read once per thread, so a change in the frame store shows
	      	// only after playback restarts.
	      	int n = CameraActivity.invokeGetNumberOfFrames();
			int width = CameraActivity.invokeGetFrameWidth();
			int height = CameraActivity.invokeGetFrameHeight(); 
	      	do {
				// Blocks while paused; onResume's notifyAll wakes the wait, and the loop re-checks
				// the flag so a spurious wakeup cannot start playback.
				synchronized (mPauseLock) {
                    while (mPaused) {
                        try {
							mPauseLock.wait();
						} catch (InterruptedException e) {}
                    }
                }
	      		// Loop mode plays n frames forward and then n back, so 5 frames give 10 steps.
	      		int nframes = mDirection==DIRECTION_LOOP ? n*2 : n;
	      		for (int i = 0; i < nframes && mIsPlayingGif && !mPaused; i++) {
	      			// The bound is recomputed every step, so a direction change made during
	      			// playback applies within the current pass.
	      			nframes = mDirection==DIRECTION_LOOP ? n*2 : n;
	      			try {
	      				Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	      				// The adjustment values are pushed before every frame, so slider changes
	      				// show on the very next frame.
	      				CameraActivity.invokeSetAdjust(mBrightness, mContrast, mGamma);
	      				
	      				int ret;
	      				// For n = 5 in loop mode, steps 5 to 9 read frames 4,3,2,1,0; inverse mode
	      				// reads n - i - 1.
	      				if (mDirection==DIRECTION_LOOP) {
	      					if (i>=n)
	      						ret = CameraActivity.invokeGetFrame(n-(i-n)-1, frame, mEffect);
	      					else
	      						ret = CameraActivity.invokeGetFrame(i, frame, mEffect);
	      				} else {
	      					ret = CameraActivity.invokeGetFrame(mDirection==DIRECTION_NORMAL ? i : n-i-1, frame, mEffect);
	      				}
	      				// Only frames the store reports as read (return value 0) are shown; others
	      				// are skipped.
	      				if (ret == 0) {
	      					mTmpBitmap = frame;
	      					mHandler.post(mUpdateResults);
	      				}
						try {
							// For example, 4 fps sleeps 250 ms per frame. Errors while building a
							// frame, including running out of memory, are swallowed so the loop
							// keeps going.
							Thread.sleep(1000 / mFPS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	      			} catch (Exception ignore) {
	      			} catch (OutOfMemoryError ignore) {}
	      		}
	      	} while (mIsPlayingGif);
		}
	
		/**
		 * The flag is checked between frames, so the current frame finishes before the thread
		 * blocks.
		 */
		public void onPause() {
	        synchronized (mPauseLock) {
	            mPaused = true;
	        }
	    }

	    public void onResume() {
	        synchronized (mPauseLock) {
	            mPaused = false;
	            mPauseLock.notifyAll();
	        }
	    }
	}

	/**
	 * Loads the image scaled to fit the larger screen side, for example 1920 on a 1080x1920
	 * display, and leaves the view unchanged if loading fails.
	 */
	private void loadImage(Uri uri) {
		int size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);
		Bitmap bitmap = ImageTools.loadBitmap(this, uri, size, size, true);
		if (bitmap != null)
			((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);
	}
	
	/**
	 * Encodes the listed image files at full size into memory with a 250 ms delay, then writes
	 * them to test.gif in the output folder. A write error is printed and the path is still
	 * returned.
	 */
	private String createGif(ArrayList<String> list) {
    	String saved_folder = SettingsHelper.getOutputFolder(ShareActivity.this);
    	String filename = saved_folder + "test.gif";
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.setQuality(10);
		encoder.setDelay(250);
		encoder.start(bos);
		for (int i = 0 ; i < list.size(); i++) {
			Log.d(LOG_TAG, "Load image "+i);
			Bitmap bitmap = ImageTools.loadBitmap(this, Uri.fromFile(new File(list.get(i))), -1, -1, true);
			Log.d(LOG_TAG, "  encode...");
			encoder.addFrame(bitmap);
			Log.d(LOG_TAG, "  added...");
			bitmap.recycle();
		}
		
		encoder.finish();
		Log.d(LOG_TAG, "  finish...");
		
		OutputStream fos;
		try {
			fos = new FileOutputStream(filename);
			bos.writeTo(fos);
			fos.close();      
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		finally  {
			try {
				bos.close();
			}
			catch (Throwable ignore) {}
		}
		return filename;
	}

	/**
	 * Created as a field during construction on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	final Handler mHandler = new Handler();
	private Bitmap mTmpBitmap;

	/**
	 * Skips a recycled bitmap; the newest frame posted by the playback thread is the one shown.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (mTmpBitmap != null && !mTmpBitmap.isRecycled())
				((ImageView) findViewById(R.id.imageView)).setImageBitmap(mTmpBitmap);
		}
	};

	/**
	 * Shows the info label, fades it and sets it to GONE when the animation ends.
	 */
	private void animateTextInfo() {
		findViewById(R.id.counter).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.info_fade);
		findViewById(R.id.counter).startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				findViewById(R.id.counter).setVisibility(View.GONE);
			}
		});
	}
	
	private void setTextInfo(int id) {
		((MyTextView) findViewById(R.id.counter)).setText(id);
		animateTextInfo();
	}
	
	private void setTextInfo(String text) {
		((MyTextView) findViewById(R.id.counter)).setText(text);
		animateTextInfo();
	}
	
	/**
	 * Duration is frames divided by fps, doubled in loop mode. For example, 12 frames in loop at 4
	 * fps give 24 / 4 = "6.00 sec".
	 */
	private void updateDuration() {
		int count = CameraActivity.invokeGetNumberOfFrames();
		float nsec = ((float)(mDirection==DIRECTION_LOOP ? count*2 : count)) / mFPS;
		((TextView) findViewById(R.id.duration)).setText(String.format("%.2f", nsec) + " sec");
		((TextView) findViewById(R.id.seekBarText)).setText(String.format("%.2f", nsec) + " sec");
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * leaves the result false.
	 */
	private static boolean isAppInstalled(final Context mContext, final String packageName) {
	    final PackageManager pm = mContext.getPackageManager();
	    boolean installed = false;
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException ignore) {
	    }
	    return installed;
	}

	/**
	 * Slides the promotion panel out, hides it at the end of the animation and stores the
	 * never-show marker.
	 */
	private void closeAppAd() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.app_ads_out);
		anim.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				findViewById(R.id.app_ads).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.app_ads).startAnimation(anim);

		// never show the app ad again
		final SharedPreferences appAdPrefs = getSharedPreferences(getPackageName() + ".appad",0);
		final SharedPreferences.Editor appAdPrefsEditor = appAdPrefs.edit();
		// -1 is what initAppAd reads as "never show".
    	appAdPrefsEditor.putLong(PREF_DATE_SHOWN, -1);
    	appAdPrefsEditor.commit();
	}
	
	/**
	 * Skipped when either promoted package is installed or the marker is -1. The first run only
	 * records the current time; later runs show the panel once a day has passed since then.
	 */
	private void initAppAd() {
		// skip if the promoted app is already installed
		if ( isAppInstalled(this, "com.pelviro.androidParty") || isAppInstalled(this, "com.pelviro.androidPartyPro"))
			return;
		
		final SharedPreferences appAdPrefs = getSharedPreferences(getPackageName() + ".appad",0);
		final SharedPreferences.Editor appAdPrefsEditor = appAdPrefs.edit();
		long date_shown = appAdPrefs.getLong(PREF_DATE_SHOWN, 0);
		
		if (date_shown == -1)
			return;
		
		if (date_shown == 0) {
	    	appAdPrefsEditor.putLong(PREF_DATE_SHOWN, System.currentTimeMillis());
	    	appAdPrefsEditor.commit();
		} else {
			// Show ad after DAYS_UNTIL_PROMPT days
			long millisecondsToWait = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT;
			// The wait is computed in int arithmetic: one day is 86,400,000 ms, and the constant
			// must stay at 24 days or less to fit in an int.
			if (System.currentTimeMillis() >= date_shown + millisecondsToWait) {
		    	AnalyticsHelper.sendEvent(this, "UX", "app_ad_show");
		    	
				findViewById(R.id.gifx_close).setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						closeAppAd();
					}
				});
		    	
				findViewById(R.id.gifx_download).setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
				    	AnalyticsHelper.sendEvent(ShareActivity.this, "UX", "app_ad_click");						
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.pelviro.androidParty")));
				       closeAppAd();
					}
				});
				
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.app_ads_in);
				findViewById(R.id.app_ads).setVisibility(View.VISIBLE);
				findViewById(R.id.app_ads).startAnimation(anim);
			}
		}
	}
}
