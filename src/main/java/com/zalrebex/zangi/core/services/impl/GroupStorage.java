/*
 * Keeps each group's members in the group_members table, keyed by the group's jid and the member's
 * number. addMembers writes rows that getMembers reads back in insertion order, setAdmin changes
 * one row's admin flag and deleteMembers drops the whole group. All of them reach the database
 * through the shared StorageService.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of the group chats that storage holds (table "group_members"): one row a member of
 * a group, in the order they joined, with its admin and owner flags.
 */
public class GroupStorage {

    /**
     * The UNIQUE (jid, number) pair lets a number appear once per group, and addMembers relies on
     * it to skip members already stored. The AUTOINCREMENT _id gives the join order that
     * getMembers sorts by.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS group_members ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "jid TEXT NOT NULL, "
            + "number TEXT NOT NULL, "
            + "name TEXT, "
            + "avatar TEXT, "
            + "is_admin INTEGER DEFAULT 0, "
            + "is_owner INTEGER DEFAULT 0, "
            + "UNIQUE (jid, number))";

    private final StorageService storage;

    public GroupStorage(StorageService storage) {
        this.storage = storage;
    }

    /** Adds the members to the group; one already in it is kept as it is. */
    public void addMembers(String jid, List<GroupMember> members) {
        for (GroupMember member : members) {
            ContentValues values = new ContentValues();
            values.put("jid", jid);
            values.put("number", member.getPhone());
            values.put("name", member.getName());
            values.put("avatar", member.getAvatar());
            values.put("is_admin", member.isAdmin() ? 1 : 0);
            values.put("is_owner", member.isOwner() ? 1 : 0);
            // With CONFLICT_IGNORE, a row whose (jid, number) already exists is left untouched, so
            // its old name, avatar and flags stay; an admin change for an existing member has to
            // go through setAdmin.
            storage.getWritableDatabase().insertWithOnConflict("group_members", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public void setAdmin(String jid, String number, boolean admin) {
        ContentValues values = new ContentValues();
        values.put("is_admin", admin ? 1 : 0);
        // Only is_admin changes; when no row matches the jid and number, nothing is updated and no
        // row is created.
        storage.getWritableDatabase().update("group_members", values, "jid = ? AND number = ?", new String[]{jid, number});
    }

    public void deleteMembers(String jid) {
        storage.getWritableDatabase().delete("group_members", "jid = ?", new String[]{jid});
    }

    public List<GroupMember> getMembers(String jid) {
        List<GroupMember> members = new ArrayList<>();
        try (Cursor cursor = storage.getReadableDatabase().query("group_members", null, "jid = ?", new String[]{jid}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                members.add(new GroupMember(cursor.getString(cursor.getColumnIndexOrThrow("number")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("avatar")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("is_admin")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("is_owner")) != 0));
            }
        }
        return members;
    }
}
