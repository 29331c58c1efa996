/*
 * Pairs a content URI with a file path. The single-argument constructor takes the path from the
 * URI itself.
 */
package com.pelviro.android;

import android.net.Uri;

public class MyUri {
	private Uri mUri;
	private String mFilePath;
	
	MyUri(Uri uri, String filePath){
		mUri = uri;
		mFilePath = filePath;
	}
	
	MyUri(Uri uri){
		mUri = uri;
		mFilePath = uri.getPath();
	}

	String filePath() {
		return mFilePath;
	}
	
	Uri uri() {
		return mUri;
	}
}
