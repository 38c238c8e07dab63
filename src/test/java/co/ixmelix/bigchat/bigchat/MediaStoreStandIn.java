/*
 * Keeps media-store rows in memory, keyed by the Uri that insert returns, while each row's bytes
 * live in a cache-directory file named after the row's id and reached through openFile. MediaTest
 * registers it under the media store's authority, so the app's inserts, writes, name queries,
 * updates and deletes all land here.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The device's media store: each inserted item is a file of its own. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Rows by item Uri; each value is a copy of what insert was given, widened later by update.
     */
    private final Map<Uri, ContentValues> items = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is the row count plus one, so with no deletes the first insert gets id 1 and the
        // second id 2.
        Uri item = ContentUris.withAppendedId(uri, items.size() + 1);
        items.put(item, new ContentValues(values));
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file name uses only the id, so the same id opens the same file whatever the base
        // Uri; a writing mode creates the file if needed.
        File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues item = items.get(uri);
        // A Uri with no row, such as the base collection, reports a directory of images.
        return item != null ? item.getAsString(MediaStore.MediaColumns.MIME_TYPE) : "vnd.android.cursor.dir/image";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DISPLAY_NAME });
        // Only the display name column is offered, and a Uri with no row throws a
        // NullPointerException here.
        cursor.addRow(new Object[] { items.get(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME) });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        items.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return items.remove(uri) != null ? 1 : 0;
    }
}
