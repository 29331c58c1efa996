/*
 * Shows a grid of six promotional thumbnails. When one is tapped, it builds a store-listing view
 * intent for the package at the same index and passes it to a registered listener rather than
 * starting it. Each constructor fills PACKAGE_ID before calling init, which attaches the adapter
 * and the tap handler. The grid's cell count comes from THUMBNAIL_ID, and each tap position
 * indexes PACKAGE_ID, so the two arrays must stay the same length.
 */
package com.pelviro.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class AdListView extends GridView {
    /**
     * Drawable IDs in display order. Entry i pairs with PACKAGE_ID[i], and the array's length sets
     * how many cells the grid shows.
     */
    private final int[] THUMBNAIL_ID = { R.drawable.ad_blackcam,
            R.drawable.ad_xninstant,
            R.drawable.ad_xnretro,
            R.drawable.ad_xnsketch,
            R.drawable.ad_xnbooth,
            R.drawable.ad_xnexpress
    };

    // Each constructor fills in its own package list
    private final String[] PACKAGE_ID;

    /**
     * Lets the host choose how to launch the store intent. It receives the target package name and
     * the prepared intent.
     */
    public interface OnActionClickListener {
        public void onStartIntent(String name, Intent intent);
    }

    private OnActionClickListener mOnActionClickListener;

    public AdListView(Context context) {
        super(context);
        PACKAGE_ID = new String[] {
                "flytube.flytube.flytubenew2017",
                "flytube.flytube.france",
                "pro.wasla.football.puzzle",
                "flytube.flytubeusa.usa2017",
                "flytube.flytube.tubebrazil",
                "flytube.flytube.flytubenew2017"
        };
        // init must run after PACKAGE_ID is assigned, because the tap handler it installs indexes
        // into that array.
        init();
    }

    public AdListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PACKAGE_ID = new String[] {
                "flytube.flytube.flytubenew2017",
                "flytube.flytube.flytubenew2017",
                "pro.wasla.football.puzzle",
                "flytube.flytubeusa.usa2017",
                "flytube.flytube.tubebrazil",
                "flytube.flytube.flytubenew2017"
        };
        init();
    }

    public void init() {
        setAdapter(new AdThumbnailAdapter(getContext()));

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Handle market intent
                final Uri uri = Uri.parse("market://details?id=" + PACKAGE_ID[position]);
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);

                // Without a registered listener the tap is ignored, because the view never starts
                // the intent itself.
                if(goToMarket != null && mOnActionClickListener != null) {
                    mOnActionClickListener.onStartIntent(PACKAGE_ID[position], goToMarket);
                }
            }
        });

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    public void setOnActionClickListener(final OnActionClickListener listener) {
        mOnActionClickListener = listener;
    }

    /**
     * Adapter with one cell per THUMBNAIL_ID entry. getItem has no backing object and returns
     * null, and each item ID is just its position.
     */
    public class AdThumbnailAdapter extends BaseAdapter {
        private Context mContext;

        public AdThumbnailAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return THUMBNAIL_ID.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid recycles a cell and inflates ad_layout_item only
         * otherwise. Any exception while setting the image is swallowed, and the cell is returned
         * without it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view;

            if (convertView == null) {
                view = inflater.inflate(R.layout.ad_layout_item, parent, false);
            } else {
                view = convertView;
            }

            try {

                ((ImageView) view.findViewById(R.id.thumb)).setImageResource(THUMBNAIL_ID[position]);
            } catch (Exception e) {

            }
            return view;
        }
    }
}
