/*
 * Maps a Uri to a local file path by its scheme and, for document Uris, by the provider authority.
 * File Uris give their own path, external-storage documents join the primary volume root with the
 * relative part, download and media documents are looked up through the _data column, and other
 * content Uris are queried directly. queryDataColumn is the one shared lookup, and each branch
 * that finds no path returns null.
 */
package com.nortaria.timesheet.nortaria;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a Uri returned by a file picker into a path of a file on the device.
 */
public class FilePathResolver {

    /**
     * The file path behind the Uri, or null when it can't be found (e.g. a document of a cloud
     * provider that has no local file).
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Checked first, since a file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Download/file.pdf"
                String[] parts = docId.split(":", 2);
                // Only the primary volume has a known root here; any other volume id, or an id
                // with no colon, yields null.
                if ("primary".equalsIgnoreCase(parts[0]) && parts.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + parts[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // An id of the form "raw:/storage/x.pdf" already holds the path, which is
                // everything after the four-character prefix; any other id must be a number to
                // append to the public downloads Uri.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42"
                String[] parts = docId.split(":", 2);
                Uri contentUri;
                // The type prefix picks the media table to search, with any other prefix falling
                // back to the general files table; the number after the colon is matched against
                // _id.
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return parts.length > 1 ? queryDataColumn(context, contentUri, "_id=?", new String[]{parts[1]}) : null;
            }
            return null;
        }
        // Content Uris that are not documents are asked for their _data column directly.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the _data value of the first row, or null when there is no row; the cursor is closed
     * on every path, also when the query throws.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            // The provider has no _data column or refuses access: no local path.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
