/*
 * Keeps metadata for cached files in SQLite. Each location has one row holding its MIME type,
 * access, modification and validity times and a 404 flag, plus any number of ETag rows.
 * getInstance hands out one process-wide helper. Its timer runs a single cleanup pass five seconds
 * after construction, deleting the files and rows of entries not accessed in the last 30 days.
 * getEntry reads through a static in-memory map and fills it from the database; the write methods
 * change the database first and then patch an element only if getEntry already loaded it. Database
 * errors are logged and not thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class CacheDatabase extends SQLiteOpenHelper {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(CacheDatabase.class);
    /**
     * Shared helper. getInstance sets it and close resets it to null, so the next getInstance
     * builds a fresh helper with a new cleanup timer.
     */
    private static CacheDatabase instance;
    private static final Object LOCK = new Object();
    /**
     * In-memory copies of elements, keyed by location and filled only by getEntry. Being static,
     * the map outlives close() and is seen by any later instance; only clearAll empties it and
     * only removeFiles removes single keys.
     */
    private static final ConcurrentHashMap<String, DatabaseElement> entries = new ConcurrentHashMap<>();
    /**
     * Becomes true once onCreate runs on this helper, including through onUpgrade; nothing resets
     * it.
     */
    boolean created = false;
    /**
     * Becomes true once onOpen runs; close does not reset it.
     */
    boolean opened = false;
    private final Timer cleanupTimer;

    private CacheDatabase(Context context) {
        // Version 7: opening a file stored with a lower version runs onUpgrade, which drops and
        // recreates both tables.
        super(context, "CacheFiles.db", null, 7);
        cleanupTimer = new Timer("CacheDatabaseAutoClearTimer");
        // Removes files (and their rows) not accessed during the last 30 days
        cleanupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs once, 5000 ms after construction, and does nothing if close has
                // already cleared the shared helper.
                if (CacheDatabase.instance == null) {
                    return;
                }

                // The threshold is now minus 30 calendar days, in epoch milliseconds. For example,
                // a row accessed 31 days ago falls below it and is purged, while one accessed 29
                // days ago stays.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -30);
                // Rows marked -1 are never purged. Rows with a NULL lastAccessTime are skipped
                // too, since an SQL comparison with NULL is never true. Column 0 of each result
                // row is location.
                final String query = "SELECT * FROM filesTABLE" +
                        " WHERE lastAccessTime" +
                        " < " + cal.getTimeInMillis() +
                        " AND lastAccessTime" +
                        " <> -1";

                Cursor cursor = null;
                try {
                    final SQLiteDatabase db = CacheDatabase.instance.getWritableDatabase();
                    cursor = db.rawQuery(query, null);
                    final List<String> filesToDelete = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        // A row whose location can't be read is logged and skipped without
                        // stopping the scan.
                        try {
                            filesToDelete.add(cursor.getString(0));
                        } catch (Exception e) {
                            LOG.warn("Error while loading a cache file!", e);
                        }
                    }
                    if (filesToDelete.size() != 0) {
                        File rootDir = CacheManager.getRootDir();
                        // Builds one DELETE with an OR term per location, doubling single quotes
                        // inside each SQL literal. The same loop deletes the cached file and its
                        // .part sibling under the cache root through FileUtils.
                        String q = "DELETE FROM filesTABLE WHERE ";
                        for (String fileToDelete : filesToDelete) {
                            q += "location=" +
                                    "'" + fileToDelete.replaceAll("'", "''") + "' OR ";
                            FileUtils.deletePath(new File(rootDir, fileToDelete), true, rootDir);
                            FileUtils.deletePath(new File(rootDir, fileToDelete + ".part"), true, rootDir);
                        }
                        // Cuts the last "OR " left by the loop, so "location='a' OR location='b'
                        // OR " becomes "location='a' OR location='b' ".
                        q = q.substring(0, q.length() - 3);
                        db.execSQL(q);

                        // eTagsTABLE also has a location column, so the same WHERE clause removes
                        // the ETags of the purged entries.
                        q = q.replace("filesTABLE", "eTagsTABLE");
                        db.execSQL(q);
                    }
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }, 5000);
    }

    /**
     * Creation is double-checked under LOCK. Only the first call's context is used; later calls
     * return the existing helper whatever context they pass.
     */
    public static CacheDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CacheDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the helper without creating one: null before the first getInstance and after close.
     */
    @Nullable
    public static CacheDatabase getCurrentInstance() {
        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        try {
            db.setLocale(new Locale("en", "US"));
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Set before the SQL runs, so the flag is true even if creating the tables fails and is
        // only logged.
        created = true;
        try {
            // getEntry and the cleanup task read these columns by index in this order: 0 location,
            // 1 mime, 2 lastAccessTime, 3 lastModifiedTime, 4 validUntil, 5 code404.
            db.execSQL("CREATE TABLE filesTABLE(location TEXT PRIMARY KEY,mime TEXT,lastAccessTime INTEGER,lastModifiedTime INTEGER,validUntil INTEGER, code404 INTEGER)");
            // The composite key stores each (location, eTag) pair once while letting one location
            // have many ETags.
            db.execSQL("CREATE TABLE eTagsTABLE(location TEXT,eTag TEXT,PRIMARY KEY (location,eTag))");
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every cached row instead of migrating it.
        try {
            db.execSQL("DROP TABLE IF EXISTS filesTABLE");
            db.execSQL("DROP TABLE IF EXISTS eTagsTABLE");
            onCreate(db);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        opened = true;
    }

    @Override
    public synchronized void close() {
        if (cleanupTimer != null) {
            cleanupTimer.cancel();
            cleanupTimer.purge();
        }
        super.close();
        instance = null;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Empties both tables and the in-memory map; the cached files on disk are not touched here.
     */
    public void clearAll() {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM filesTABLE");
            db.execSQL("DELETE FROM eTagsTABLE");
            entries.clear();
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Deletes the rows of every given location from both tables and drops those keys from the map.
     * A null list returns at once, and an empty list runs no SQL.
     */
    public void removeFiles(List<String> locations) {
        if (locations == null) {
            return;
        }
        try {
            final SQLiteDatabase db = getWritableDatabase();
            String rule = "";
            int size = locations.size();
            for (int i = 0; i < size; i++) {
                String loc = locations.get(i);
                // For ["a","b"] the loop yields "location='a' OR location='b'", with
                // sqlEscapeString quoting each value.
                rule += "location=" + DatabaseUtils.sqlEscapeString(loc);
                entries.remove(loc);
                if (i != size - 1) {
                    rule += " OR ";
                }
            }
            if (!rule.isEmpty()) {
                db.execSQL("DELETE FROM filesTABLE" +
                        " WHERE " + rule);
                db.execSQL("DELETE FROM eTagsTABLE" +
                        " WHERE " + rule);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Upserts an element. An empty mime and zero times are left out of the row: an update keeps
     * the stored values and an insert leaves those columns NULL. location and code404 are always
     * written, and only the element's first ETag is stored.
     */
    public void saveEntry(DatabaseElement entry) {
        try {
            final ContentValues values = new ContentValues();
            if (!entry.getMimeType().isEmpty()) {
                values.put("mime", entry.getMimeType());
            }
            if (entry.getLastAccessTime() != 0L) {
                values.put("lastAccessTime",
                        entry.getLastAccessTime());
            }
            if (entry.getLastModifiedTime() != 0L) {
                values.put("lastModifiedTime",
                        entry.getLastModifiedTime());
            }
            if (entry.getValidUntil() != 0L) {
                values.put("validUntil",
                        entry.getValidUntil());
            }
            values.put("location",
                    entry.getKey());
            values.put("code404",
                    entry.isCode404());

            // Try a simple insert
            if (getWritableDatabase().insertWithOnConflict(
                    "filesTABLE",
                    "location=\"" + entry.getKey() + "\"",
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                // The row already exists
                values.remove("location");
                // Reached when the insert returned -1, which is taken to mean the location already
                // has a row. location was removed above, so the update writes only the data
                // columns and matches the key as a bound argument.
                getWritableDatabase().update(
                        "filesTABLE",
                        values,
                        "location=?",
                        new String[]{entry.getKey()});
            }

            // Update inner ETags
            if (entry.getETags().size() > 0) {
                // Reuses values for the ETag row; the (location, eTag) key turns saving a known
                // ETag into a no-op.
                values.clear();
                values.put("location", entry.getKey());
                values.put("eTag", entry.getETags().get(0));
                getWritableDatabase().insertWithOnConflict(
                        "eTagsTABLE",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

            // If is a cached entry, update given values
            DatabaseElement cachedEntry = entries.get(entry.getKey());
            // Patches only an element that getEntry already loaded, with the same skip rules as
            // the row, so memory and database agree. Elements not in the map are not added.
            if (cachedEntry != null) {
                if (!entry.getMimeType().isEmpty()) {
                    cachedEntry.setMimeType(entry.getMimeType());
                }
                if (entry.getLastAccessTime() != 0L) {
                    cachedEntry.setLastAccessTime(entry.getLastAccessTime());
                }
                if (entry.getLastModifiedTime() != 0L) {
                    cachedEntry.setLastModifiedTime(entry.getLastModifiedTime());
                }
                if (entry.getValidUntil() != 0L) {
                    cachedEntry.setValidUntil(entry.getValidUntil());
                }
                cachedEntry.setCode404(entry.isCode404());
                cachedEntry.setKey(entry.getKey());

                if (entry.getETags().size() > 0) {
                    cachedEntry.addETag(entry.getETags().get(0));
                }

                entries.put(entry.getKey(), cachedEntry);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Upserts only lastAccessTime. If the location has no row yet, the new row holds just location
     * and lastAccessTime, with the other columns NULL.
     */
    public void updateLastAccessTime(String key, long time) {
        try {
            final ContentValues values = new ContentValues();
            values.put("lastAccessTime", time);
            values.put("location", key);

            // Try a simple insert
            if (getWritableDatabase().insertWithOnConflict(
                    "filesTABLE",
                    "location=\"" + key + "\"",
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                // The row already exists
                values.remove("location");
                getWritableDatabase().update(
                        "filesTABLE",
                        values,
                        "location=?",
                        new String[]{key});
            }

            // If is a cached entry, update given values
            DatabaseElement entry = entries.get(key);
            if (entry != null) {
                entry.setLastAccessTime(time);
                entries.put(key, entry);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Marks the location as a 404 until validUntil, creating the row if needed, and copies the
     * three values into the element if getEntry loaded it.
     */
    public void update404(String key, long validUntil, long time) {
        try {
            final ContentValues values = new ContentValues();
            values.put("validUntil", validUntil);
            values.put("code404", 1);
            values.put("lastAccessTime", time);
            values.put("location", key);

            // Try a simple insert
            if (getWritableDatabase().insertWithOnConflict(
                    "filesTABLE",
                    "location=\"" + key + "\"",
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                // The row already exists
                values.remove("location");
                getWritableDatabase().update(
                        "filesTABLE",
                        values,
                        "location=?", new String[]{key});
            }

            // If is a cached entry, update given values
            DatabaseElement entry = entries.get(key);
            if (entry != null) {
                entry.setValidUntil(validUntil);
                entry.setCode404(true);
                entry.setLastAccessTime(time);
                entries.put(key, entry);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Deletes every ETag row for the key and clears the list that the loaded element, if any,
     * returns from getETags.
     */
    public void clearETags(String key) {
        try {
            getWritableDatabase().execSQL("DELETE FROM eTagsTABLE" +
                    " WHERE location=?", new Object[]{key});

            DatabaseElement element = entries.get(key);
            if (element != null) {
                element.getETags().clear();
                entries.put(key, element);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Checks memory first, then the database. A found row is built from the fixed column order,
     * gets its ETags added and is cached in the map. A missing row or a read error returns null
     * and caches nothing, so the next call queries again.
     */
    public DatabaseElement getEntry(String key) {
        // Check if is a registered entry
        DatabaseElement data = entries.get(key);
        if (data != null) {
            return data;
        }

        // Try to find the element in the database
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = getReadableDatabase();
            // Get element
            cursor = db.rawQuery("SELECT * FROM filesTABLE" +
                    " WHERE location=?", new String[]{key});
            if (cursor.moveToFirst()) {
                // code404 is true only when the stored value is 1; any other value reads as false.
                data = new DatabaseElement(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.getInt(5) == 1);
            }
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Find and add ETags
        if (data != null) {
            try {
                final SQLiteDatabase db = getReadableDatabase();
                cursor = db.rawQuery("SELECT * FROM eTagsTABLE" +
                        " WHERE location=?", new String[]{key});
                while (cursor.moveToNext()) {
                    // Column 1 of eTagsTABLE is eTag.
                    data.addETag(cursor.getString(1));
                }
            } catch (Exception e) {
                LOG.error(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (data != null) {
            entries.put(key, data);
        }

        return data;
    }
}
