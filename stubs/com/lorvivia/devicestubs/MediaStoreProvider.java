// Stand-in for the device's media store, the ContentProvider of the authority "media": Robolectric
// has none. The images of content://media/external/images/media live in an in-memory SQLite table
// with the columns the app reads and writes; an uri ending in an id names that row only. Register
// it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), then add a photo by
// inserting its "_data" path: bucket id and name come from the photo's folder, dates from the file.
// As the device's does, a query throws SecurityException while the app lacks READ_EXTERNAL_STORAGE.
package com.lorvivia.devicestubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Every uri reads and writes the one images table, and only a trailing id narrows it, while the
 * device's store tells image, video and audio uris apart.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";
    private static final int IMAGE = 1;
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uris.addURI("media", "external/images/media/#", IMAGE);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // In memory only, so the rows vanish with this provider instance; the device's store keeps
        // them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, title TEXT, _display_name TEXT,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT)");
        return true;
    }

    /** An uri ending in an id adds "_id = ?" to the selection, and the id to its arguments. */
    private static String select(Uri uri, String selection) {
        return uris.match(uri) == IMAGE ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uris.match(uri) == IMAGE
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    /**
     * SQLiteQueryBuilder brackets the selection, as ImageUtils.listImageBuckets' GROUP BY needs.
     * Without READ_EXTERNAL_STORAGE the read is refused, as on the device.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Reading the media store requires READ_EXTERNAL_STORAGE");
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        return builder.query(db, projection, select(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    /** No caller asks for a type. */
    @Override
    public String getType(Uri uri) {
        // The device's store answers an image mime type here.
        return null;
    }

    /** Values the caller leaves out come from the "_data" file; the caller's values win. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.putAll(values);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                db.insert(TABLE, null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, select(uri, selection), args(uri, selectionArgs));
    }

    /** Removes the rows only; their files stay. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The device's store deletes the image file along with the row.
        return db.delete(TABLE, select(uri, selection), args(uri, selectionArgs));
    }

    /** Opens the "_data" file of the row the uri names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // No permission is checked here, unlike in query and in the device's store.
        String path;
        try {
            path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM " + TABLE + " WHERE _id = ?",
                    new String[]{String.valueOf(ContentUris.parseId(uri))});
        } catch (SQLiteDoneException e) {
            throw new FileNotFoundException("No image row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
