/*
 * Serves files from the app's cache directory read-only through content URIs under AUTHORITY.
 * createCachedFile writes text to a cache file in windows-1250 and returns a URI whose last
 * segment is the file name. openFile and query map that segment back to a file through
 * getCachedFile, which rejects any name whose canonical path lies outside the cache directory.
 * query reports the display name and size, getType always answers for the csv extension, and
 * insert, delete and update change nothing.
 */
package com.prinotor.android.ParkingSMS;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CachedFileProvider extends ContentProvider
{
    private static final String CLASS_NAME = "CachedFileProvider";

    public static final String AUTHORITY = "com.prinotor.android.ParkingSMS.provider";
    private UriMatcher uriMatcher;

    public boolean onCreate() {
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches exactly one path segment; deeper paths get NO_MATCH, and openFile then
        // throws FileNotFoundException.
        this.uriMatcher.addURI(AUTHORITY, "*", 1);
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        Log.v(CLASS_NAME, "openFile  mode:"  + mode + "   uri: '" + uri + "'." + uri.getLastPathSegment());

        switch (uriMatcher.match(uri)) {
            case 1:
                // Get the file to be opened:
                File cachedFile = getCachedFile(uri);
                if (cachedFile == null) {
                    Log.v(CLASS_NAME, "File not in cache: '" + uri + "'.");
                    throw new FileNotFoundException("File not in cache: " + uri.toString());
                }
                // Open the file and return the ParcelFileDescriptor:
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(cachedFile, ParcelFileDescriptor.MODE_READ_ONLY);
                Log.v(CLASS_NAME, "  returning ParcelFileDesc");
                return pfd;
            default:
                Log.v(CLASS_NAME, "Unsupported uri: '" + uri + "'.");
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    private File getCachedFile(Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null) return null;
        File cacheDir = getContext().getCacheDir();
        // The segment arrives decoded from the URI, so it can contain "..". For example,
        // "../databases/x" canonicalizes outside the cache directory and is refused below.
        File file = new File(cacheDir, segment);
        try {
            // The separator is appended so that a sibling directory such as "cache2" cannot pass a
            // prefix test against "cache".
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) return file;
        } catch (IOException e) {
            Log.v(CLASS_NAME, "Cannot resolve path for uri: '" + uri + "'.");
        }
        return null;
    }


    public String getType(Uri uri)
    {
        Log.v(CLASS_NAME, "GetType");
        // The extension is fixed, so every URI gets the same type whatever its name. If csv is
        // unknown to MimeTypeMap, the fallback is application/octet-stream.
        String extension = "csv";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType!=null)
        {
            Log.v(CLASS_NAME, "GetType returns:"+mimeType);
            return mimeType;
        }
        else
        {
            Log.v(CLASS_NAME, "GetType returns: application/octet-stream");
            return "application/octet-stream";
        }
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection,  String[] selectionArgs) {
        return 0;
    }

    // udi u ovaj query i skupi sve što je tražen  {@link android.provider.OpenableColumns#DISPLAY_NAME}
    // i {@link android.provider.OpenableColumns#SIZE}
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Log.v(CLASS_NAME, "query called uri: '" + uri + "'." + uri.getLastPathSegment() ) ;
        // Use the requested fields or the default projection if "projection" is null.
        if (projection == null) {
            projection = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE };
        }
        // Columns follow the requested order, and any column other than DISPLAY_NAME or SIZE gets
        // null.
        MatrixCursor c = new MatrixCursor(projection) ;

        ArrayList<Object> row = new ArrayList<Object>() ;
        for (int i = 0; i < projection.length; i++) {

            String print_row = "   projection[" + i + "] = '" + projection[i] + "' value:";
            if (projection[i].compareTo(OpenableColumns.DISPLAY_NAME) == 0) {
                row.add( uri.getLastPathSegment()  );
                Log.v(CLASS_NAME, print_row + "  " + OpenableColumns.DISPLAY_NAME + ":" + uri.getLastPathSegment());
            } else if (projection[i].compareTo(OpenableColumns.SIZE) == 0) {
                // Here I have to calculate filesize
                File file = getCachedFile(uri);

                // A missing or refused file reports size 0 instead of failing.
                long size = file != null ? file.length() : 0;
                Log.v(CLASS_NAME, print_row + "  size: " + size);
                row.add(size);
            } else {
                row.add(null);
                Log.v(CLASS_NAME, print_row + "  null");
            }

        }
        // The cursor always holds exactly one row, even when no such file exists.
        c.addRow( row.toArray());
        return c;
    }

    public static Uri createCachedFile(Context context, String filename, String text) throws IOException {
        String cachePath = context.getCacheDir() + File.separator;
        String name = cachePath+filename;

        File file = new File(name);
        // An existing file is not an error, because FileOutputStream truncates it and the text
        // replaces the old content.
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        // The text is encoded as windows-1250, and println appends a line separator after it.
        OutputStreamWriter osWriter = new OutputStreamWriter(fos, "windows-1250");
        PrintWriter writer = new PrintWriter(osWriter);
        writer.println(text);
        writer.flush();
        writer.close();

        // The file name goes into the URI unencoded, so it must be a plain name without "/" for
        // getCachedFile to find the same file again.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + filename);

        return uri;
    }
}
