/*
 * Keeps three SQLite tables: a single user row with the uuid, support identifier, comma-joined
 * game list and last view time; a view count per creative id; and a single advertising-info row.
 * Reads build fresh objects and fall back to defaults when no row exists. Writes replace whole
 * rows through CONFLICT_REPLACE, keyed on the fixed row id or on the creative id. Each view-count
 * write also updates the Creative object, so its field and the table agree.
 */
package com.obvilor.noodlenews.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Local store for the single user, the creatives' view counts and the last advertising info.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "noodlenews.db";
    private static final int VERSION = 1;
    /**
     * Both the user and advertising_info tables hold at most one row, always under this id.
     */
    private static final int USER_ROW = 1;

    private final Context context;

    public Database(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY, uuid TEXT, support_identifier TEXT, games TEXT, last_view INTEGER)");
        db.execSQL("CREATE TABLE creative_view (creative_id INTEGER PRIMARY KEY, view_count INTEGER)");
        db.execSQL("CREATE TABLE advertising_info (_id INTEGER PRIMARY KEY, advertising_id TEXT, limit_tracking INTEGER)");
    }

    /**
     * The body is empty, so raising VERSION alone leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * The stored user, or a new one when none has been saved yet.
     */
    public User getUser() {
        User user = new User();
        Cursor c = getReadableDatabase().query("user", new String[]{"uuid", "support_identifier", "games", "last_view"},
                "_id = ?", new String[]{String.valueOf(USER_ROW)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                user.uuid = c.getString(0);
                user.supportIdentifier = c.getString(1);
                // A null or empty column leaves the set empty instead of adding one empty name;
                // "a,b" is read back as the two games a and b.
                if (!TextUtils.isEmpty(c.getString(2))) {
                    user.games.addAll(Arrays.asList(c.getString(2).split(",")));
                }
                // Cursor.getLong returns 0 for a NULL column, so a user saved with no view time
                // reads back as 0.
                user.lastViewSecondsSinceEpoch = c.getLong(3);
            }
        } finally {
            c.close();
        }
        return user;
    }

    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("_id", USER_ROW);
        values.put("uuid", user.uuid);
        values.put("support_identifier", user.supportIdentifier);
        // An empty set is stored as an empty string, which getUser reads back as no games.
        values.put("games", TextUtils.join(",", user.games));
        values.put("last_view", user.lastViewSecondsSinceEpoch);
        // Replace, not update, is used, so the first save creates the row and every later save
        // overwrites all of its columns.
        getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps those of the listed games that are installed on this device as the user's games.
     */
    public void saveGameList(Set<String> games, User user) {
        Set<String> installed = new LinkedHashSet<>();
        PackageManager packageManager = context.getPackageManager();
        for (String bundleId : games) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that exception is what drops the game from the set.
                packageManager.getPackageInfo(bundleId, 0);
                installed.add(bundleId);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // The whole set is replaced, so a game missing from the new list is dropped even if it was
        // stored before.
        user.games = installed;
        saveUser(user);
    }

    public int getViewCount(Creative creative) {
        Cursor c = getReadableDatabase().query("creative_view", new String[]{"view_count"},
                "creative_id = ?", new String[]{String.valueOf(creative.id)}, null, null, null);
        try {
            // A creative that has never been counted has no row and counts as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Counts one more view of the creative, here and on the creative itself.
     */
    public void incrementViewCount(Creative creative) {
        // With no stored row, the count goes from 0 to 1; with 4 stored, it becomes 5.
        setViewCount(creative, getViewCount(creative) + 1);
    }

    public void eraseViewCount(Creative creative) {
        setViewCount(creative, 0);
    }

    private void setViewCount(Creative creative, int count) {
        ContentValues values = new ContentValues();
        values.put("creative_id", creative.id);
        values.put("view_count", count);
        getWritableDatabase().insertWithOnConflict("creative_view", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Assigned after the write, so the creative's field matches what getViewCount reads next.
        creative.viewCount = count;
    }

    public void setAdvertisingInfo(AdInfoData info) {
        ContentValues values = new ContentValues();
        values.put("_id", USER_ROW);
        values.put("advertising_id", info.getId());
        // The flag is stored as 1 or 0, and getAdvertisingInfo reads any non-zero value back as
        // true.
        values.put("limit_tracking", info.isLimitAdTrackingEnabled() ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("advertising_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AdInfoData getAdvertisingInfo() {
        Cursor c = getReadableDatabase().query("advertising_info", new String[]{"advertising_id", "limit_tracking"},
                "_id = ?", new String[]{String.valueOf(USER_ROW)}, null, null, null);
        try {
            // With no saved row, the result has an empty id and tracking not limited.
            return c.moveToFirst() ? new AdInfoData(c.getString(0), c.getInt(1) != 0) : new AdInfoData("", false);
        } finally {
            c.close();
        }
    }

    /**
     * The advertising id and its limit-tracking flag; the id is "" when none is known.
     */
    public static class AdInfoData {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public AdInfoData(AdvertisingIdClient.Info info) {
            this(info.getId(), info.isLimitAdTrackingEnabled());
        }

        private AdInfoData(String id, boolean limitAdTrackingEnabled) {
            // A null id is normalised here, so getId never returns null.
            this.id = id != null ? id : "";
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
