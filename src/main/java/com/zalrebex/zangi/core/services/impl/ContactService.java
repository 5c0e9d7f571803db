/*
 * Reads and writes contacts in the contacts table and their numbers in the contact_numbers table.
 * Number lookups scan every number row, normalize both stored columns and compare them with the
 * normalized input. The first match in row order wins and is loaded through getContactById.
 * updateContact rewrites a contact's row and replaces all of its numbers in one transaction.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts that storage holds.
 */
public class ContactService {

    /** The contact with the number, in whatever form each side has it ("+1646…" or "1646…"): by its canonical form. */
    public ZangiContact getContactByNumber(String number) {
        // A number that cannot be normalized matches no contact.
        String key = PhoneNumberUtils.normalizeNumber(number);
        if (key == null) {
            return null;
        }
        try (Cursor cursor = storage().getReadableDatabase().rawQuery(
                "SELECT contact_id, number, full_number FROM contact_numbers ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                if (key.equals(PhoneNumberUtils.normalizeNumber(cursor.getString(1))) || key.equals(PhoneNumberUtils.normalizeNumber(cursor.getString(2)))) {
                    // When two contacts share a number, the one whose number row is oldest wins;
                    // updateContact reinserts a contact's rows at the end, so saving that contact
                    // hands the match to the other one.
                    return getContactById(cursor.getLong(0));
                }
            }
        }
        return null;
    }

    private static StorageService storage() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public ZangiContact findContact(String number) {
        return getContactByNumber(number);
    }

    public ZangiNumber getZangiNumber(String number) {
        return ZangiEngine.getInstance().getStorageService().getZangiContactNumber(number);
    }

    /** Stores the contact's changes; notify tells the contact lists to refresh. */
    public void updateContact(ZangiContact contact, boolean notify) {
        SQLiteDatabase db = storage().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ext_id", contact.getExtId());
        values.put("name", contact.getName());
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        values.put("pp_uri_suffix", contact.getPpUriSuffix());
        values.put("zangi", contact.isZangi() ? 1 : 0);
        // Without setTransactionSuccessful, endTransaction rolls back, so an exception leaves
        // neither the row nor the numbers half-changed.
        db.beginTransaction();
        try {
            // A null id means a new contact; insert returns the new row id, or -1 if the insert
            // fails.
            if (contact.getId() == null) {
                contact.setId(db.insert("contacts", null, values));
            } else {
                db.update("contacts", values, "id = ?", new String[]{String.valueOf(contact.getId())});
                // Numbers are replaced wholesale: a number removed from getNumbers is deleted when
                // the contact is saved.
                db.delete("contact_numbers", "contact_id = ?", new String[]{String.valueOf(contact.getId())});
            }
            for (ZangiNumber number : contact.getNumbers()) {
                ContentValues row = new ContentValues();
                // For a new contact, this relies on the id set by the insert above.
                row.put("contact_id", contact.getId());
                row.put("number", number.getNumber());
                row.put("full_number", number.getFullNumber());
                row.put("label", number.getLabel());
                row.put("zangi", number.isZangi() ? 1 : 0);
                row.put("favorite", number.isFavorite() ? 1 : 0);
                db.insert("contact_numbers", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The broadcasts are sent only after the transaction has ended.
        if (notify) {
            // As when the contacts change on HomeActivity: the contact lists and the names in the chats list refresh.
            ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.updateContactListUI"));
            ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.updateImageCache"));
        }
    }

    private SmsConversation conversation;

    /** The conversation whose contact a screen shows. */
    public void setConversation(SmsConversation conversation) {
        this.conversation = conversation;
    }

    public void clearConversation() {
        conversation = null;
    }

    public MuteInfo getMuteInfo(SmsConversation conversation) {
        return ZangiEngine.getInstance().getMessagingService().getMuteInfo(conversation.getJid());
    }

    /** The contact of a chat, found by its jid (the contact's number). */
    public ZangiContact getContact(String jid) {
        return getContactByNumber(jid);
    }

    /** Tells the contact lists to read the stored contacts again. */
    public void refreshContacts() {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.updateContactListUI"));
    }

    public void loadContacts() {
        refreshContacts();
    }

    /** Every stored contact, by name. */
    public List<ZangiContact> getContacts() {
        List<ZangiContact> contacts = new ArrayList<>();
        // Contacts are sorted by name, ignoring case; each one then costs two more queries in
        // getContactById.
        try (Cursor cursor = storage().getReadableDatabase().rawQuery("SELECT id FROM contacts ORDER BY name COLLATE NOCASE", null)) {
            while (cursor.moveToNext()) {
                contacts.add(getContactById(cursor.getLong(0)));
            }
        }
        return contacts;
    }

    public ZangiContact getContact(Long id) {
        return getContactById(id);
    }

    public ZangiContact getContactById(Long id) {
        SQLiteDatabase db = storage().getReadableDatabase();
        ZangiContact contact;
        try (Cursor cursor = db.rawQuery("SELECT id, ext_id, name, first_name, last_name, pp_uri_suffix, zangi FROM contacts WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            // An unknown id gives null, and the numbers query is skipped.
            if (!cursor.moveToFirst()) {
                return null;
            }
            contact = new ZangiContact();
            contact.setId(cursor.getLong(0));
            // isNull keeps a missing ext_id as null instead of reading it as 0.
            contact.setExtId(cursor.isNull(1) ? null : cursor.getLong(1));
            contact.setName(cursor.getString(2));
            contact.setFirstName(cursor.getString(3));
            contact.setLastName(cursor.getString(4));
            contact.setPpUriSuffix(cursor.getString(5));
            contact.setZangi(cursor.getInt(6) != 0);
        }
        // The join supplies the contact's ext_id as the sixth column of each row that
        // StorageService.readNumber reads; rowid order returns the numbers in the order
        // updateContact stored them.
        try (Cursor cursor = db.rawQuery("SELECT n.number, n.full_number, n.label, n.zangi, n.favorite, c.ext_id "
                + "FROM contact_numbers n JOIN contacts c ON c.id = n.contact_id WHERE n.contact_id = ? ORDER BY n.rowid", new String[]{String.valueOf(id)})) {
            while (cursor.moveToNext()) {
                contact.getNumbers().add(StorageService.readNumber(cursor));
            }
        }
        return contact;
    }
}
