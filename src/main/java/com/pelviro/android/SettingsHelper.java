/*
 * Reads and writes the app's settings in the default SharedPreferences, reopening the preferences
 * in each method, so the class keeps no state and callers only need a Context. Each getter returns
 * a fixed default when its key is absent, and each setter writes one key and commits
 * synchronously. Some getters also write: the first-run checks clear their flag once read, and
 * exportMode turns the boolean export_movie flag into the integer export_mode. getOutputFolder
 * builds the output folder path and creates the folder on disk.
 */
package com.pelviro.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class SettingsHelper {
	public static boolean isInApp(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("inapp", false);
	}
	
	/**
	 * Defaults to true, unlike most boolean flags here, so full screen is on until the user turns
	 * it off.
	 */
	public static boolean isFullscreen(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("use_fullscreen", true);
	}
	/**
	 * Returns true only on the first call after the key is absent, and stores false at once.
	 * Because commit is synchronous, a second call right after already returns false.
	 */
	public static boolean isFirstTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean value = prefs.getBoolean("first_startup", true);
		
		//set back to false
		if (value) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();	
			editor.putBoolean("first_startup", false);
			editor.commit();
			
		}
		return value;
	}
	/**
	 * Same one-shot pattern as isFirstTime, but with its own key, so the two flags clear
	 * independently.
	 */
	public static boolean isFirstTimeForEdit(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean value = prefs.getBoolean("first_edit", true);
		
		//set back to false
		if (value) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();	
			editor.putBoolean("first_edit", false);
			editor.commit();
		
		}
		return value;
	}
	
	/**
	 * The quality is kept as a string, so it is parsed here. A stored value that is not a number
	 * makes parseInt throw, and 85 is returned instead. The range is not checked, so a stored
	 * "150" comes back as 150.
	 */
	public static int getOutputQuality(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("quality", "85");
	
		try {
		   return Integer.parseInt(value);
		} catch (Exception e) {
			return 85;
		}
	}
	/**
	 * The public Pictures directory is used only when no "folder" key exists. A stored value, even
	 * an empty one, is returned unchanged.
	 */
	public static String getBaseOutputFolder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
	}
	
	/**
	 * Lies outside the 1 to 5 range of the GIF_*_QUALITY constants below. gifQuality falls back to
	 * GIF_FAST_DITHER_QUALITY, not to this value.
	 */
	public static final int GIF_DEFAULT_QUALITY = 0;
	/**
	 * Returns a folder path that always ends with a separator. On KitKat and later it first tries
	 * base/GifMe. If that cannot be created, it uses a Pictures folder under the app's files
	 * directory on the second external storage volume, when one is present. Every other case goes
	 * to the base/GifMe path at the end.
	 */
	@SuppressLint("NewApi")
	public static String getOutputFolder(Context context) {
		String saved_folder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			String saved_folder1 = getBaseOutputFolder(context);
			File d = new File(saved_folder1 + File.separator + "GifMe");
			
			if(!d.exists() || !d.isDirectory())
			{
				//create pictures folder
			d.mkdirs();
			}
   
			// A second check is needed because mkdirs can fail, for example when storage is not
			// writable. Only in that case is the secondary volume tried.
			if(!d.exists() || !d.isDirectory()) {
				//fall back to a pictures folder on the secondary external storage
		        File[] possible_kitkat_mounts = context.getExternalFilesDirs(null); 
		        // getExternalFilesDirs puts the primary volume at index 0. Later entries exist
		        // only for extra volumes and may be null while a volume is unavailable, so index 1
		        // is guarded on both counts.
		        if(possible_kitkat_mounts.length > 1 &&
		            possible_kitkat_mounts[1] != null &&
		            possible_kitkat_mounts[1].getAbsolutePath() != null) {
			        String folder = possible_kitkat_mounts[1].getAbsolutePath() + "/Pictures";
		            File dir = new File(folder);
		            dir.mkdirs();
		            saved_folder = folder + File.separator;
		            return saved_folder;
		        }
			}
		}
		// Reached before KitKat, when the KitKat folder already exists or was created, or when
		// there is no usable second volume.
		saved_folder = getBaseOutputFolder(context) + File.separator + "GifMe" + File.separator;
		
		File d = new File(saved_folder);
		
		if(!d.exists() || !d.isDirectory())
		{
			d.mkdirs();
		}
	
		return saved_folder;
	}

	public static boolean getSilentMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("silent_mode", false);
	}

	public static boolean useGiphy(Context context) {
		return false;
	}

	public static void setUseGiphy(Context context, boolean use) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putBoolean("use_giphy", use);		
		editor.commit();
	}
	
	public static boolean useWatermark(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("use_watermark", false);
	}
	
	public static String customWatermark(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		
		return prefs.getString("watermark", "");
		
	}
	public static boolean useHighResolution(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("use_highres", true);
	}

	/**
	 * The values stored under export_mode. ExportAsAuto is returned when nothing has been stored
	 * yet.
	 */
	public static final int ExportAsAuto = 0;
	public static final int ExportAsGif = 1;
	public static final int ExportAsMp4 = 2;

	/**
	 * When the boolean export_movie is true, it is cleared and export_mode is set to ExportAsMp4
	 * in a single commit, so this change happens only once. For example, export_movie=true with no
	 * export_mode returns 2 and stores 2, and the next call reads 2 from export_mode.
	 */
	public static int exportMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("export_movie", false)) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();	
			editor.putBoolean("export_movie", false);
			editor.putInt("export_mode", ExportAsMp4);
			editor.commit();
			return ExportAsMp4;
		}
		return prefs.getInt("export_mode", ExportAsAuto);
	}
	
	public static void setExportMode(Context context, int mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putInt("export_mode", mode);
		editor.commit();
		
	}
	
	public static int maxFrames(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getInt("max_frames", 15);
	}

	public static boolean useFocus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("use_focus", false);
	}
	
	public static boolean startCapture(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("start_capture", false);
	}
	public static boolean tapToStart(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("tap_start", false);
	}
	/**
	 * Despite the name, this returns the stored interval between captures in milliseconds, 250 by
	 * default, not a rate.
	 */
	public static int captureFrameRate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getInt("capture_ms", 250);
	}
	
	/**
	 * Converts the interval into frames per second with integer division: 250 ms gives 4, and 300
	 * ms gives 3 because the fraction is dropped. A stored 0 would throw ArithmeticException.
	 */
	public static int captureFps(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return 1000 / prefs.getInt("capture_ms", 250);
	}
	/**
	 * Stores the fps as an interval of 1000 / fps milliseconds. fps 3 stores 333, which captureFps
	 * reads back as 3; fps 7 stores 142, read back as 7. fps must not be zero, and any fps above
	 * 1000 stores 0.
	 */
	public static void setCaptureFps(Context context, int fps) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putInt("capture_ms", 1000 / fps);
		editor.commit();
	}
	/**
	 * Uses its own key, video_fps, and is not derived from capture_ms, so it can differ from
	 * captureFps.
	 */
	public static int videoFrameRate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getInt("video_fps", 5);
	}
	
	public static void setVideoFrameRate(Context context, int fps) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putInt("video_fps", fps);
		editor.commit();
	}
	public static boolean useFill(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("fill", true);
	}
	public static boolean useOignon(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("oignon", true);
	}
	
	
	public static void setUseOignon(Context context, boolean oignon) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putBoolean("oignon", oignon);		
		editor.commit();
	}
	
	public static boolean useTag(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("use_tag", true);
	}
	
	public static boolean flipSelfie(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("flip_selfie", false);
	}

	
	public static void setFlipSelfie(Context context, boolean flip_selfie) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putBoolean("flip_selfie", flip_selfie);		
		editor.commit();
	}
	
	/**
	 * The static constants declared below may be used here, because Java resolves static fields
	 * regardless of where they are declared.
	 */
	public static int gifQuality(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getInt("gif_quality", GIF_FAST_DITHER_QUALITY);
		
	}
	/**
	 * The GIF quality levels stored under gif_quality, numbered 1 to 5.
	 */
	public static final int GIF_FAST_DITHER_QUALITY = 1;
	public static final int GIF_NORMAL_DITHER_QUALITY = 2;
	public static final int GIF_NORMAL_QUALITY = 3;
	public static final int GIF_HIGH_DITHER_QUALITY = 4;
	public static final int GIF_HIGH_QUALITY = 5;
}
