package com.pelviro.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths of Uris.
 */
public class FileHelper {

    /** The file path of a file: or content: Uri (MediaStore's DATA column), null when there is none. */
    public static String getPath(Context context, Uri uri) {
        // File Uris need no query.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            // For other Uris, the first row's DATA column is used. Any exception or empty result
            // gives null, and the cursor is always closed.
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
