/*
 * Serves files from the app's cache directory to other apps, read-only, through content URIs whose
 * authority is the package name followed by kAUthority. openFile treats the last path segment of
 * the URI as a file name under the cache directory and opens the file only if its canonical path
 * stays inside that directory. The query, insert, update, delete and type calls return null or 0,
 * so the provider supports file reads and nothing else.
 */
package com.dalrivio.ccbw3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceMessageProvider extends ContentProvider {
    private static final String TAG = "VoiceMessageProvider";

    public static final String kAUthority = ".voicemessagefileprovider";

    private UriMatcher mUriMatcher;

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        Log.d(TAG, "onCreate(), uri: " + getContext().getPackageName() + kAUthority);
        // Registers one pattern: any single path segment under the authority maps to code 1.
        mUriMatcher.addURI(getContext().getPackageName() + kAUthority, "*", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d(TAG, "ParcelFileDescriptor(), uri: " + uri);
        Log.d(TAG, "ParcelFileDescriptor(), uri.getLastPathSegment(): " + uri.getLastPathSegment());

        // Only the last segment is used, so earlier path segments are ignored; the mode argument
        // is ignored too, because the file is always opened read-only.
        File file = new File(getContext().getCacheDir() + "/" + uri.getLastPathSegment());
        Log.d(TAG, "ParcelFileDescriptor() file.exists() " + file.exists() + ", " + file.getAbsolutePath());
        // getCanonicalPath resolves ".." and symbolic links, and the appended separator stops a
        // sibling directory such as "cache2" from passing the prefix test.
        try {
            // only serve files that lie inside the cache directory
            if (!file.getCanonicalPath().startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Unsupported (2) uri: " + uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            Log.d(TAG, "ParcelFileDescriptor(), ParcelFileDescriptor.open() exception: " + e.getMessage());
        }
        // Every failure, including the rejection above, is caught and logged, then reported as
        // this exception, so callers see a single error type.
        throw new FileNotFoundException("Unsupported (2) uri: " + uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

}
