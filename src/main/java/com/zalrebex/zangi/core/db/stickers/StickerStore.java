/*
 * Maps StickerPack objects to rows of one SQLite table and back: every write of a whole pack goes
 * through toValues and every read that yields a pack through fromCursor, so a field added to the
 * pack needs a column in onCreate and a line in both. Booleans are stored as 0 or 1, and the file
 * and set lists as JSON text written and read by Gson with type tokens. Each method addresses a
 * pack by its code and opens the database through SQLiteOpenHelper, which runs onCreate the first
 * time.
 */
package com.zalrebex.zangi.core.db.stickers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.model.sticker.StickerFile;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packs in SQLite, one row per pack keyed by its code; a pack's files and sets are
 * kept with it as JSON. Packs are listed by their timestamp, which is their sort position.
 */
public class StickerStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stickers.db";
    /**
     * Given to SQLiteOpenHelper; raising it makes the helper call onUpgrade when an existing
     * database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PACKS = "sticker_packs";
    /**
     * Rows of a name (primary key) and an integer value; setStickerTimestamp writes its one row
     * here.
     */
    private static final String TABLE_META = "sticker_meta";

    /**
     * INTEGER PRIMARY KEY in onCreate, so there is at most one row per code, and it is the
     * conflict that CONFLICT_REPLACE resolves.
     */
    private static final String COL_CODE = "code";
    private static final String COL_NAME = "name";
    private static final String COL_PACKAGE_ID = "package_id";
    /**
     * Read as the sort position too: getStickers orders by it and moveSticker writes a position
     * into it.
     */
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_PREFIX = "prefix";
    private static final String COL_BUCKET = "bucket";
    private static final String COL_KEY = "download_key";
    private static final String COL_LOCAL_PATH = "local_path";
    private static final String COL_DEFAULT = "is_default";
    private static final String COL_VISIBLE = "visible";
    private static final String COL_EDITABLE = "editable";
    private static final String COL_FEATURED = "featured";
    private static final String COL_DOWNLOADED = "downloaded";
    private static final String COL_DOWNLOADING = "downloading";
    private static final String COL_HIDDEN = "hidden";
    private static final String COL_PAID = "paid";
    private static final String COL_PURCHASED = "purchased";
    private static final String COL_ACTIVE = "active";
    private static final String COL_UPDATED = "updated";
    private static final String COL_SEEN = "seen";
    private static final String COL_FILES = "files";
    private static final String COL_SETS = "sets";

    private static final String META_TIMESTAMP = "sticker_timestamp";

    /**
     * The type tokens keep the element type, so Gson rebuilds StickerFile and StickerSet objects
     * rather than generic maps.
     */
    private static final Type FILES_TYPE = new TypeToken<List<StickerFile>>() {
    }.getType();
    private static final Type SETS_TYPE = new TypeToken<List<StickerSet>>() {
    }.getType();

    private final Gson gson = new Gson();

    public StickerStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are INTEGER columns holding 0 or 1 and the two lists are TEXT columns holding
        // JSON; only code carries a constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PACKS + " ("
                + COL_CODE + " INTEGER PRIMARY KEY, "
                + COL_NAME + " TEXT, "
                + COL_PACKAGE_ID + " INTEGER, "
                + COL_TIMESTAMP + " INTEGER, "
                + COL_PREFIX + " TEXT, "
                + COL_BUCKET + " TEXT, "
                + COL_KEY + " TEXT, "
                + COL_LOCAL_PATH + " TEXT, "
                + COL_DEFAULT + " INTEGER, "
                + COL_VISIBLE + " INTEGER, "
                + COL_EDITABLE + " INTEGER, "
                + COL_FEATURED + " INTEGER, "
                + COL_DOWNLOADED + " INTEGER, "
                + COL_DOWNLOADING + " INTEGER, "
                + COL_HIDDEN + " INTEGER, "
                + COL_PAID + " INTEGER, "
                + COL_PURCHASED + " INTEGER, "
                + COL_ACTIVE + " INTEGER, "
                + COL_UPDATED + " INTEGER, "
                + COL_SEEN + " INTEGER, "
                + COL_FILES + " TEXT, "
                + COL_SETS + " TEXT)");
        // The literal column names name and value must match those used in setStickerTimestamp.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_META + " (name TEXT PRIMARY KEY, value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a new pack; a pack already stored under its code is replaced. */
    public void addSticker(StickerPack pack) {
        // With CONFLICT_REPLACE SQLite deletes the row holding the same code and inserts the new
        // one, so every column is taken from the pack and no stored value survives.
        getWritableDatabase().insertWithOnConflict(TABLE_PACKS, null, toValues(pack), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes the pack over the stored one with its code; nothing happens when there is none. */
    public void updateSticker(StickerPack pack) {
        // Every column is rewritten from the pack, timestamp included, so a position set by
        // moveSticker is replaced by the pack's own timestamp.
        getWritableDatabase().update(TABLE_PACKS, toValues(pack), COL_CODE + " = ?", new String[]{String.valueOf(pack.getCode())});
    }

    /** Stores the pack, whether or not one is stored under its code. */
    public void saveSticker(StickerPack pack) {
        getWritableDatabase().insertWithOnConflict(TABLE_PACKS, null, toValues(pack), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Gives the pack with this code the sort position sortId. */
    public void moveSticker(int code, int sortId) {
        ContentValues values = new ContentValues();
        // Example: moveSticker(12, 3) stores 3 as pack 12's timestamp, so getStickers lists it
        // after packs with 2 and before packs with 4.
        values.put(COL_TIMESTAMP, (long) sortId);
        getWritableDatabase().update(TABLE_PACKS, values, COL_CODE + " = ?", new String[]{String.valueOf(code)});
    }

    public void deleteSticker(int code) {
        // A code with no row deletes nothing.
        getWritableDatabase().delete(TABLE_PACKS, COL_CODE + " = ?", new String[]{String.valueOf(code)});
    }

    /** The pack with this code, or null. */
    public StickerPack getStickerById(int code) {
        // try-with-resources closes the cursor even when fromCursor throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_PACKS, null, COL_CODE + " = ?",
                new String[]{String.valueOf(code)}, null, null, null)) {
            // Since code is the key there is at most one row, and moveToFirst is false when there
            // is none.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    public void setStickerActive(int code, boolean active) {
        ContentValues values = new ContentValues();
        // Only the active column changes; the other stored fields stay.
        values.put(COL_ACTIVE, active ? 1 : 0);
        getWritableDatabase().update(TABLE_PACKS, values, COL_CODE + " = ?", new String[]{String.valueOf(code)});
    }

    /** All packs by sort position, smallest first. */
    public List<StickerPack> getStickers() {
        List<StickerPack> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_PACKS, null, null, null, null, null,
                COL_TIMESTAMP + " ASC")) {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }
        return list;
    }

    /** Keeps one timestamp for the whole store. */
    public void setStickerTimestamp(long timeStamp) {
        ContentValues values = new ContentValues();
        values.put("name", META_TIMESTAMP);
        values.put("value", timeStamp);
        // name is the key, so each call replaces the value stored by the one before.
        getWritableDatabase().insertWithOnConflict(TABLE_META, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The sets of the pack with this code; empty when there is no such pack. */
    public List<StickerSet> getStickerItems(int code) {
        // Only the sets column is read, so getString(0) is that column.
        try (Cursor cursor = getReadableDatabase().query(TABLE_PACKS, new String[]{COL_SETS}, COL_CODE + " = ?",
                new String[]{String.valueOf(code)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                // Gson gives null for a NULL column, and then the empty list below is returned.
                List<StickerSet> sets = gson.fromJson(cursor.getString(0), SETS_TYPE);
                if (sets != null) {
                    return sets;
                }
            }
        }
        return new ArrayList<>();
    }

    private ContentValues toValues(StickerPack pack) {
        ContentValues values = new ContentValues();
        values.put(COL_CODE, pack.getCode());
        values.put(COL_NAME, pack.getName());
        values.put(COL_PACKAGE_ID, pack.getPackageId());
        values.put(COL_TIMESTAMP, pack.getTimestamp());
        values.put(COL_PREFIX, pack.getPrefix());
        values.put(COL_BUCKET, pack.getBucket());
        values.put(COL_KEY, pack.getKey());
        values.put(COL_LOCAL_PATH, pack.getLocalPath());
        values.put(COL_DEFAULT, pack.isDefault() ? 1 : 0);
        values.put(COL_VISIBLE, pack.isVisible() ? 1 : 0);
        values.put(COL_EDITABLE, pack.isEditable() ? 1 : 0);
        values.put(COL_FEATURED, pack.isFeatured() ? 1 : 0);
        values.put(COL_DOWNLOADED, pack.isDownloaded() ? 1 : 0);
        values.put(COL_DOWNLOADING, pack.isDownloading() ? 1 : 0);
        values.put(COL_HIDDEN, pack.isHidden() ? 1 : 0);
        values.put(COL_PAID, pack.isPaid() ? 1 : 0);
        values.put(COL_PURCHASED, pack.isPurchased() ? 1 : 0);
        values.put(COL_ACTIVE, pack.isActive() ? 1 : 0);
        values.put(COL_UPDATED, pack.isUpdated() ? 1 : 0);
        values.put(COL_SEEN, pack.isSeen() ? 1 : 0);
        // A null list is written as an empty JSON array, so a pack saved here never stores NULL in
        // these columns.
        values.put(COL_FILES, gson.toJson(pack.getFiles() != null ? pack.getFiles() : new ArrayList<StickerFile>(), FILES_TYPE));
        values.put(COL_SETS, gson.toJson(pack.getSets() != null ? pack.getSets() : new ArrayList<StickerSet>(), SETS_TYPE));
        return values;
    }

    private StickerPack fromCursor(Cursor cursor) {
        StickerPack pack = new StickerPack();
        // The query passes no column list, so every column is present and getColumnIndexOrThrow
        // finds each name.
        pack.setCode(cursor.getInt(cursor.getColumnIndexOrThrow(COL_CODE)));
        pack.setName(cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)));
        pack.setPackageId(cursor.getInt(cursor.getColumnIndexOrThrow(COL_PACKAGE_ID)));
        int timestampColumn = cursor.getColumnIndexOrThrow(COL_TIMESTAMP);
        // getLong would read NULL as 0, so the null check keeps a missing timestamp as null.
        pack.setTimestamp(cursor.isNull(timestampColumn) ? null : cursor.getLong(timestampColumn));
        pack.setPrefix(cursor.getString(cursor.getColumnIndexOrThrow(COL_PREFIX)));
        pack.setBucket(cursor.getString(cursor.getColumnIndexOrThrow(COL_BUCKET)));
        pack.setKey(cursor.getString(cursor.getColumnIndexOrThrow(COL_KEY)));
        pack.setLocalPath(cursor.getString(cursor.getColumnIndexOrThrow(COL_LOCAL_PATH)));
        pack.setDefault(flag(cursor, COL_DEFAULT));
        pack.setVisible(flag(cursor, COL_VISIBLE));
        pack.setEditable(flag(cursor, COL_EDITABLE));
        pack.setFeatured(flag(cursor, COL_FEATURED));
        pack.setDownloaded(flag(cursor, COL_DOWNLOADED));
        pack.setDownloading(flag(cursor, COL_DOWNLOADING));
        pack.setHidden(flag(cursor, COL_HIDDEN));
        pack.setPaid(flag(cursor, COL_PAID));
        pack.setPurchased(flag(cursor, COL_PURCHASED));
        pack.setActive(flag(cursor, COL_ACTIVE));
        pack.setUpdated(flag(cursor, COL_UPDATED));
        pack.setSeen(flag(cursor, COL_SEEN));
        // The null fallbacks match toValues, so a pack read back has lists, empty when nothing was
        // stored.
        List<StickerFile> files = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(COL_FILES)), FILES_TYPE);
        pack.setFiles(files != null ? files : new ArrayList<StickerFile>());
        List<StickerSet> sets = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(COL_SETS)), SETS_TYPE);
        pack.setSets(sets != null ? sets : new ArrayList<StickerSet>());
        return pack;
    }

    private static boolean flag(Cursor cursor, String column) {
        // Any nonzero value reads as true.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
