/*
 * Shows a panel of share buttons for a single content Uri. The constructor asks the PackageManager
 * which activities accept ACTION_SEND for the MIME type, maps the matching packages to target ids,
 * and fills the icon slots in a fixed order. A tap passes the target name to the OnShareListener
 * if one is set; otherwise it calls shareFile with the Uri from setUri. The target lookup runs
 * inside the constructor, so it always uses the default image/jpeg type, and a later setMimeType
 * changes only the intents that are sent. open and close show and hide the panel and its backdrop.
 */
package com.pelviro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a share panel from the fixed icon slots in SHARE_BUTTON_IDS. It shows one button per
 * target whose app is installed, and routes taps either to the listener or straight to a share
 * intent.
 */
public class ShareUri {
	/**
	 * Set by setUri. Until it is set, taps handled without a listener do nothing, because
	 * shareFile returns early on a null Uri.
	 */
	private Uri mUri;
	private String mTag;
	private String mAppName;
	private Activity mActivity;
	
	/**
	 * Keys into the map built by availableShare, not slot positions. SHARE_SAVE and SHARE_OPENIN
	 * never go into that map, yet setShareItem still shows them.
	 */
	public final static int SHARE_SAVE = 0;
	public final static int SHARE_SEND = 1;
	public final static int SHARE_EMAIL = 2;
	public final static int SHARE_FACEBOOK = 3;
	public final static int SHARE_TWITTER = 4;
	public final static int SHARE_TUMBLR = 5;	
	public final static int SHARE_FLICKR = 6;
	public final static int SHARE_INSTAGRAM = 7;	
	public final static int SHARE_EYEEM = 8;
	public final static int SHARE_OPENIN = 9;
	public final static int SHARE_WHATSAPP = 10;	
	public final static int SHARE_HANGOUT = 11;
	public final static int SHARE_TELEGRAM = 12;
	public final static int SHARE_GOOGLEPLUS = 13;
	
	/**
	 * Used both for the activity query and for the type of every outgoing intent.
	 */
	private String mMimeType = "image/jpeg";
	
	private OnShareListener mOnShareListener;
	
	/**
	 * Set at the end of initializeShareView and read only by enableService.
	 */
	private Map <Integer,ShareItem> mItems;
	
	/**
	 * name holds the text shareFile matches against package names. idButton stays -1 until
	 * setShareItem gives the item a slot, which lets enableService skip items that have no button.
	 */
	private class ShareItem {
		public int idButton = -1;
		public int idDrawable;
		private String mName = null;
		ShareItem(String name) {
			mName = name;
			
		}
		
		String name() {
			return mName;
		}
	}
	
	/**
	 * OnShare receives "save", "send" or a target's ShareItem name, and the listener can pass that
	 * name back to shareFile.
	 */
	public interface OnShareListener {
		 void OnShare(String type);
		 void OnShareClosed();
		
	 }	
	/**
	 * The activity's layout must already contain backShare, share_panel and the icon slots,
	 * because findViewById is called on them right away.
	 */
	public ShareUri(Activity activity) {
		mActivity = activity;
		initializeShareView(false);
	}
	
	/**
	 * When use_save is true, a save button takes the first slot.
	 */
	public ShareUri(Activity activity, boolean use_save) {
		mActivity = activity;
	
		initializeShareView(use_save);
	}
	
	public void setUri(Uri uri) {
		mUri = uri;
	}
	
	public void setOnShareListener(OnShareListener listener) {
		mOnShareListener = listener;
	}
	
	
	/**
	 * The app name goes into the subject line of shared intents, and the tag goes into the text of
	 * targeted shares.
	 */
	public void setText(String app, String tag) {
		mAppName = app;
		mTag = tag;
	}
	
	public void setMimeType(String mime_type) {
		
		mMimeType = mime_type;
	}
	
	/**
	 * Acts as a toggle: if the backdrop is visible, the panel is closed. Otherwise the backdrop
	 * and then the panel are brought to the front, so the panel ends up above the backdrop.
	 */
	public void open() {
		if (mActivity.findViewById(R.id.backShare).getVisibility() == View.VISIBLE) {
			close();
		}
		else {
    		mActivity.findViewById(R.id.backShare).bringToFront();
    		mActivity.findViewById(R.id.share_panel).bringToFront();
    		mActivity.findViewById(R.id.backShare).setVisibility(View.VISIBLE);
	
	        Animation anim = AnimationUtils.loadAnimation( 
	        		mActivity, R.anim.share_scroll); 
	        mActivity.findViewById(R.id.share_panel).setVisibility(View.VISIBLE); 
	        mActivity.findViewById(R.id.share_panel).startAnimation(anim);
		}
	}
	
	/**
	 * The panel is hidden at once and plays its exit animation. The backdrop is hidden only when
	 * the animation ends. The listener is told the panel closed right away, before the animation
	 * finishes.
	 */
	public void close() {

        Animation anim = AnimationUtils.loadAnimation( 
        		mActivity, R.anim.share_scroll_out2); 
        mActivity.findViewById(R.id.share_panel).setVisibility(View.GONE); 
        mActivity.findViewById(R.id.share_panel).startAnimation(anim); 
        anim.setAnimationListener(new Animation.AnimationListener() { 
          @Override 
          public void onAnimationEnd(Animation animation) { 
        		mActivity.findViewById(R.id.backShare).setVisibility(View.GONE);        
          } 
          @Override 
          public void onAnimationRepeat(Animation animation) { 
          } 
          @Override 
          public void onAnimationStart(Animation animation) { 
          } 
 
        });
        
		if (mOnShareListener != null)
			mOnShareListener.OnShareClosed();
	}
	
	/**
	 * Each resolved activity is checked against the package substrings in order, and only the
	 * first match counts. "mail" sets the email target only if it is still empty, while
	 * "android.gm" always overwrites it, so "gmail" wins whichever activity comes first.
	 * SHARE_SEND is always added.
	 */
	private Map <Integer,ShareItem> availableShare(){
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType(mMimeType);
		Map <Integer,ShareItem> m = new HashMap<Integer,ShareItem>();
		m.put(SHARE_SEND, new ShareItem("send"));

		List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
		if(!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo) {
		        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
		        targetedShare.setType(mMimeType);

		        if(info.activityInfo.packageName.toLowerCase().contains("android.gm")){
		        	m.put(SHARE_EMAIL, new ShareItem("gmail"));
		        }
		        else if(info.activityInfo.packageName.toLowerCase().contains("com.whatsapp")){
		        	m.put(SHARE_WHATSAPP, new ShareItem("whatsapp"));
		        }
		        else if(info.activityInfo.packageName.toLowerCase().contains("eyeem")){
		        	m.put(SHARE_EYEEM, new ShareItem("eyeem"));
		        }		      
		        else if (info.activityInfo.packageName.toLowerCase().contains("mail") && !m.containsKey(SHARE_EMAIL)){
		        	m.put(SHARE_EMAIL, new ShareItem("mail"));
		        }
		        else  if(info.activityInfo.packageName.toLowerCase().contains("face")){
		        	m.put(SHARE_FACEBOOK, new ShareItem("face"));
		        	}
		        else if(info.activityInfo.packageName.toLowerCase().contains("twi") || info.activityInfo.name.toLowerCase().contains("twi")){
		        	m.put(SHARE_TWITTER, new ShareItem("twi"));
		        }
		        else  if(info.activityInfo.packageName.toLowerCase().contains("tumblr")){
		        	m.put(SHARE_TUMBLR, new ShareItem("tumblr"));
		        	}
		        else  if(info.activityInfo.packageName.toLowerCase().contains("flickr")){
		        	m.put(SHARE_FLICKR, new ShareItem("flickr"));
		        	}
		        else if(info.activityInfo.packageName.toLowerCase().contains("instagram")){
		        	m.put(SHARE_INSTAGRAM, new ShareItem("instagram"));
		        }
		        else  if(info.activityInfo.packageName.toLowerCase().contains("com.google.android.talk")){
		        	m.put(SHARE_HANGOUT, new ShareItem("com.google.android.talk"));
		        	}
		        else  if(info.activityInfo.packageName.toLowerCase().contains("telegram.messenger")){
		        	m.put(SHARE_TELEGRAM, new ShareItem("telegram.messenger"));
		        	}
		        else if(info.activityInfo.packageName.toLowerCase().contains("com.google.android.apps.plus")){
		        	m.put(SHARE_GOOGLEPLUS, new ShareItem("com.google.android.apps.plus"));		        	
		        }
		    }
		}
		return m;
	}
	/**
	 * Twelve fixed slots, filled in order by setShareItem. Targets past the twelfth get no button.
	 */
	private static final int[] SHARE_BUTTON_IDS = { 
		R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5, R.id.icon6, R.id.icon7,
		R.id.icon8, R.id.icon9, R.id.icon10, R.id.icon11, R.id.icon12};
	
	/**
	 * Logs a UX analytics event with the target name, then sends much as shareFile does. It has no
	 * "save" case and no check for a null Uri.
	 */
	private void share(String name, Uri uri) {
		
		AnalyticsHelper.sendEvent(mActivity, "UX", name);
		
		if (name.equals("send")) {
		  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		  sharingIntent.setType(mMimeType);
		  sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
		  sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		  sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		  mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
		else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType(mMimeType);
		List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);

		if(!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo) {
		        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		        targetedShare.setType(mMimeType);

		        // Matches either the package name, compared case-sensitively, or the activity
		        // class name in lower case, so one target name can match several apps.
		        if(info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)){
		            targetedShare.putExtra(Intent.EXTRA_TEXT, mTag + " #xnview");
		            targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
		            targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
		            targetedShare.setPackage(info.activityInfo.packageName);
		            targetedShareIntents.add(targetedShare);
		        }
		    }
		    if(targetedShareIntents.size() != 0){
			    // The first matching intent becomes the chooser's main intent, and the rest are
			    // added as initial intents, so every matching package is offered. If nothing
			    // matched, no activity is started.
			    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
			    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			    mActivity.startActivity(chooserIntent);
		    }
		}
		}
	}

	/**
	 * Returns the index of the next free slot. A target is shown only if it is in the map or is
	 * save or open-in. For example, at idx 3 with no entry for the target, 3 is returned and the
	 * next target takes that slot. Once idx reaches 12, 12 is returned and the target is dropped.
	 */
	private int setShareItem(final Map <Integer,ShareItem> m, final int id, int idx, int id_drawable, int id_string){
		if (idx >=SHARE_BUTTON_IDS.length)
			return SHARE_BUTTON_IDS.length;
		
		int id_button = SHARE_BUTTON_IDS[idx];
		if ((m.containsKey(id) || id == SHARE_SAVE|| id == SHARE_OPENIN)) {
			idx++;
			// Save and open-in have no entry in the map, so there is nothing to record for them.
			if (m.get(id) != null){
				m.get(id).idButton = id_button;
				m.get(id).idDrawable = id_drawable;
			}
			mActivity.findViewById(id_button).setVisibility(View.VISIBLE);
			mActivity.getResources().getDrawable(id_drawable);			
			((TextView)mActivity.findViewById(id_button)).setCompoundDrawablesWithIntrinsicBounds(0, id_drawable , 0, 0);
			((TextView)mActivity.findViewById(id_button)).setText(id_string);
			if (id == SHARE_SAVE) {					
				mActivity.findViewById(id_button).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Helper.startButtonAnim(mActivity, v, 1);
						if (mOnShareListener != null)
							mOnShareListener.OnShare("save");
						else
							shareOn("save");
					}
				});		
			}
			else if (id == SHARE_OPENIN) {					
				// Open-in uses the general "send" path, which opens the system chooser for every
				// matching app.
				mActivity.findViewById(id_button).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Helper.startButtonAnim(mActivity, v, 1);
						if (mOnShareListener != null)
							mOnShareListener.OnShare("send");
						else
							shareOn("send");
					}
				});					
			}
			else {
	
				// The ShareItem is looked up from the map when the button is clicked; id is
				// captured because it is final.
				mActivity.findViewById(id_button).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Helper.startButtonAnim(mActivity, v, 1);
						if (mOnShareListener != null)
							mOnShareListener.OnShare(m.get(id).name());
						else
							shareOn(m.get(id).name());
		
					}
				});		
			}
		}
		return idx;
	}

	/**
	 * Public so a listener can finish a share after handling OnShare. "save" only shows a toast
	 * with the Uri path, "send" opens the general chooser, and any other name opens a chooser
	 * limited to matching packages.
	 */
	public void shareFile(String name, Uri uri) {
		if (uri == null)
			return;
		if (name.equals("save")) {
			Toast.makeText(mActivity, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();	
		}
		else			
		if (name.equals("send")) {
			  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			  sharingIntent.setType(mMimeType);
			  sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
			  sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			  sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			  mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType(mMimeType);
			List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
			if(!resInfo.isEmpty()){
			    for (ResolveInfo info : resInfo) {
			        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
			        targetedShare.setType(mMimeType);

			        if(info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)){
			            targetedShare.putExtra(Intent.EXTRA_TEXT, mTag + " #xnview");
			            // The subject here starts "Edited with", while the "send" path above uses
			            // "Made by".
			            targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, "Edited with " + mAppName);
			            targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
			            targetedShare.setPackage(info.activityInfo.packageName);
			            targetedShareIntents.add(targetedShare);
			        }
			    }
			    if(targetedShareIntents.size() != 0){
			    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
			    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			    mActivity.startActivity(chooserIntent);
			    }
			}
			
		}

	}

	private void shareOn(String name) {
		shareFile(name, mUri);
	}
	/**
	 * The order of the setShareItem calls sets the order of the buttons: save first when
	 * requested, then targets that were found, and open-in last if a slot is still free.
	 */
	private void initializeShareView(boolean use_save){
		mActivity.findViewById(R.id.backShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}			
		});

		Map <Integer,ShareItem> m = availableShare();
		int idx = 0;
		if (use_save)
			idx = setShareItem(m, SHARE_SAVE, idx, R.drawable.save_button, R.string.share_save_album);
		idx = setShareItem(m, SHARE_EMAIL, idx, R.drawable.email_button, R.string.share_email);	
		idx = setShareItem(m, SHARE_TWITTER, idx, R.drawable.twitter_button, R.string.share_twitter);	
		idx = setShareItem(m, SHARE_TUMBLR, idx, R.drawable.tumblr_button, R.string.share_tumblr);
		idx = setShareItem(m, SHARE_TELEGRAM, idx, R.drawable.telegram_button, R.string.share_telegram);	
		idx = setShareItem(m, SHARE_GOOGLEPLUS, idx, R.drawable.gplus_button, R.string.share_google);	
		idx = setShareItem(m, SHARE_FACEBOOK, idx, R.drawable.facebook_button, R.string.share_facebook);	
		idx = setShareItem(m, SHARE_INSTAGRAM, idx, R.drawable.instagram_button, R.string.share_instagram);
		idx = setShareItem(m, SHARE_WHATSAPP, idx, R.drawable.whatsapp_button, R.string.share_whatsapp);		
		idx = setShareItem(m, SHARE_FLICKR, idx, R.drawable.flickr_button, R.string.share_flickr);
		idx = setShareItem(m, SHARE_HANGOUT, idx, R.drawable.hangout_button, R.string.share_hangout);		
		idx = setShareItem(m, SHARE_OPENIN, idx, R.drawable.openin_button, R.string.share_openin);	
		// Hides the slots left empty, either because targets were missing or because the target
		// list is shorter than twelve.
		for (int i = idx; i < SHARE_BUTTON_IDS.length; i++)
			mActivity.findViewById(SHARE_BUTTON_IDS[i]).setVisibility(View.GONE);
	
		mItems = m;
	}
	
	/**
	 * Does nothing for targets that were not found or have no slot. This includes save and
	 * open-in, which are not in the map. A disabled button also shows its text in gray.
	 */
	void enableService(int id, boolean enabled) {
		if (mItems.get(id) != null && mItems.get(id).idButton != -1) {
			mActivity.findViewById(mItems.get(id).idButton).setEnabled(enabled);
			((TextView)mActivity.findViewById(mItems.get(id).idButton)).setTextColor(enabled?Color.WHITE:Color.GRAY);
		}
	}
	
}
