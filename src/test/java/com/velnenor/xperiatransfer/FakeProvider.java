/*
 * Stands in for the host's content providers. insert registers one instance per authority on first
 * use and stores rows in that instance's in-memory SQLite database, creating the table on its
 * first row and adding a column whenever a row brings a new key. query reads rows back with the
 * same path filter that target derives, and openAssetFile serves byte arrays stored with putFile.
 * The static one-shot hook sOnQuery lets a test run code at the start of the next query on any
 * instance.
 */
package com.velnenor.xperiatransfer;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A provider of the host (messages, call log, contacts, ...) for the tests: an SQLite table per
 * first path segment, grown by the columns inserted into it, and files by path. Paths such as
 * mms/5/addr and bookmarks/folder/3 select the rows of message 5 or folder 3.
 */
public class FakeProvider extends ContentProvider {

    /**
     * In-memory database, one per provider instance, so each authority has its own tables.
     */
    private final SQLiteDatabase mDatabase = SQLiteDatabase.create(null);
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * Table name to the columns added so far. A key is present exactly when its table has been
     * created, and query relies on that to answer unknown tables with an empty cursor.
     */
    private final Map<String, Set<String>> mColumns = new HashMap<>();
    /**
     * Every cursor this provider returned, in query order.
     */
    final List<Cursor> mCursors = new ArrayList<>();
    /** Run once, by the next query of any provider, as that query starts. */
    static Runnable sOnQuery;

    public static FakeProvider register(String authority) {
        return Robolectric.setupContentProvider(FakeProvider.class, authority);
    }

    /** The provider registered for the authority. */
    public static FakeProvider at(String authority) {
        // The client is closed on leaving the block. Returns null when no provider is registered
        // for the authority, which is how insert decides to register one.
        try (ContentProviderClient client = RuntimeEnvironment.getApplication()
                .getContentResolver().acquireContentProviderClient(authority)) {
            return client == null ? null : (FakeProvider) client.getLocalContentProvider();
        }
    }

    /** Inserts a row of column names and values, registering the provider on first use. */
    public static void insert(String uri, Object... columns) {
        Uri target = Uri.parse(uri);
        if (at(target.getAuthority()) == null) {
            register(target.getAuthority());
        }
        ContentValues values = new ContentValues();
        // Arguments alternate column name and value. Numbers are stored as long, so 5 becomes 5L.
        // Any other non-null value, and byte arrays aside, is cast to String, and an odd argument
        // count fails on columns[i + 1].
        for (int i = 0; i < columns.length; i += 2) {
            String key = (String) columns[i];
            Object value = columns[i + 1];
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else {
                values.put(key, (String) value);
            }
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(target, values);
    }

    public void putFile(String path, byte[] content) {
        mFiles.put(path, content);
    }

    /** Table, and the column and value that the path filters on, if any. */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) {
            return new String[] {uri.getAuthority(), null, null};
        } else if (path.size() == 2 && path.get(0).matches("\\d+")) {
            return new String[] {path.get(1), "msg_id", path.get(0)};
        } else if (path.size() == 3 && path.get(1).equals("folder")) {
            return new String[] {path.get(0), "parent", path.get(2)};
        }
        return new String[] {path.get(0), null, null};
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        // Copies the values so that adding the filter column leaves the caller's ContentValues
        // unchanged.
        ContentValues row = new ContentValues(values);
        if (target[1] != null) {
            row.put(target[1], target[2]);
        }
        Set<String> columns = mColumns.get(target[0]);
        // The table starts with only _id; every other column is added by the loop below.
        if (columns == null) {
            columns = new HashSet<>();
            mColumns.put(target[0], columns);
            mDatabase.execSQL("CREATE TABLE " + target[0]
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
        for (String column : row.keySet()) {
            // Set.add is false for a known column, so each column is added once. Its type comes
            // from the first value seen: String gives TEXT, byte[] gives BLOB, null gives no
            // declared type, and anything else gives INTEGER.
            if (columns.add(column)) {
                Object value = row.get(column);
                String type = value instanceof String ? " TEXT"
                        : value instanceof byte[] ? " BLOB" : value == null ? "" : " INTEGER";
                mDatabase.execSQL("ALTER TABLE " + target[0] + " ADD COLUMN " + column + type);
            }
        }
        // Returns the URI with the new row id appended. With AUTOINCREMENT, a table's first row
        // gets id 1, which the tests' calendar_id 1 and folder/1 rely on.
        return ContentUris.withAppendedId(uri, mDatabase.insertOrThrow(target[0], null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The hook is read and cleared before it runs, so it fires only once, even if the hook
        // itself queries.
        Runnable onQuery = sOnQuery;
        sOnQuery = null;
        if (onQuery != null) {
            onQuery.run();
        }
        String[] target = target(uri);
        Cursor cursor;
        if (!mColumns.containsKey(target[0])) {
            cursor = new MatrixCursor(projection == null ? new String[0] : projection);
        } else {
            List<String> args = new ArrayList<>();
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            String where = selection;
            // The path filter is ANDed with the caller's selection, which is wrapped in
            // parentheses so that an OR inside it stays contained. Its argument goes after the
            // caller's, matching the placeholder order. For example, bookmarks/folder/1 with no
            // selection becomes parent = ? with args [1].
            if (target[1] != null) {
                where = (selection == null ? "" : "(" + selection + ") AND ") + target[1]
                        + " = ?";
                args.add(target[2]);
            }
            cursor = mDatabase.query(target[0], projection, where, args.toArray(new String[0]),
                    null, null, sortOrder);
        }
        mCursors.add(cursor);
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Files are keyed by the URI's path, for example /contacts/as_vcard/k.
        byte[] content = mFiles.get(uri.getPath());
        if (content == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // The bytes are copied to a real temporary file because ParcelFileDescriptor.open
            // needs a file.
            File file = File.createTempFile("provider", null);
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
            // Like the contacts provider's vCards: the length is not declared.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            // Reported as FileNotFoundException, the only checked exception this method declares.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Neither update nor delete changes anything; both report 0 rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
