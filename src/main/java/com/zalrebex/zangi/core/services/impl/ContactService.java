package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * The contacts that storage holds.
 */
public class ContactService {

    /** The contact with the number, in whatever form each side has it ("+1646…" or "1646…"): by its canonical form. */
    public ZangiContact getContactByNumber(String number) {
        String key = PhoneNumberUtils.normalizeNumber(number);
        if (key == null) {
            return null;
        }
        try (android.database.Cursor cursor = storage().getReadableDatabase().rawQuery(
                "SELECT contact_id, number, full_number FROM contact_numbers ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                if (key.equals(PhoneNumberUtils.normalizeNumber(cursor.getString(1))) || key.equals(PhoneNumberUtils.normalizeNumber(cursor.getString(2)))) {
                    return getContactById(cursor.getLong(0));
                }
            }
        }
        return null;
    }

    private static StorageService storage() {
        return com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService();
    }

    public ZangiContact findContact(String number) {
        return getContactByNumber(number);
    }

    public com.zalrebex.zangi.core.model.contact.ZangiNumber getZangiNumber(String number) {
        return com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getZangiContactNumber(number);
    }

    /** Stores the contact's changes; notify tells the contact lists to refresh. */
    public void updateContact(ZangiContact contact, boolean notify) {
        android.database.sqlite.SQLiteDatabase db = storage().getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("ext_id", contact.getExtId());
        values.put("name", contact.getName());
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        values.put("pp_uri_suffix", contact.getPpUriSuffix());
        values.put("zangi", contact.isZangi() ? 1 : 0);
        db.beginTransaction();
        try {
            if (contact.getId() == null) {
                contact.setId(db.insert("contacts", null, values));
            } else {
                db.update("contacts", values, "id = ?", new String[]{String.valueOf(contact.getId())});
                db.delete("contact_numbers", "contact_id = ?", new String[]{String.valueOf(contact.getId())});
            }
            for (com.zalrebex.zangi.core.model.contact.ZangiNumber number : contact.getNumbers()) {
                android.content.ContentValues row = new android.content.ContentValues();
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
        if (notify) {
            // As when the contacts change on HomeActivity: the contact lists and the names in the chats list refresh.
            com.zalrebex.zangi.ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.bibimessenger.bibi.updateContactListUI"));
            com.zalrebex.zangi.ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.bibimessenger.bibi.updateImageCache"));
        }
    }

    private com.zalrebex.zangi.core.model.sms.SmsConversation conversation;

    /** The conversation whose contact a screen shows. */
    public void setConversation(com.zalrebex.zangi.core.model.sms.SmsConversation conversation) {
        this.conversation = conversation;
    }

    public void clearConversation() {
        conversation = null;
    }

    public com.zalrebex.zangi.core.model.mute.MuteInfo getMuteInfo(com.zalrebex.zangi.core.model.sms.SmsConversation conversation) {
        return com.zalrebex.zangi.ZangiEngine.getInstance().getMessagingService().getMuteInfo(conversation.getJid());
    }

    /** The contact of a chat, found by its jid (the contact's number). */
    public ZangiContact getContact(String jid) {
        return getContactByNumber(jid);
    }

    /** Tells the contact lists to read the stored contacts again. */
    public void refreshContacts() {
        com.zalrebex.zangi.ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.bibimessenger.bibi.updateContactListUI"));
    }

    public void loadContacts() {
        refreshContacts();
    }

    /** Every stored contact, by name. */
    public java.util.List<ZangiContact> getContacts() {
        java.util.List<ZangiContact> contacts = new java.util.ArrayList<>();
        try (android.database.Cursor cursor = storage().getReadableDatabase().rawQuery("SELECT id FROM contacts ORDER BY name COLLATE NOCASE", null)) {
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
        android.database.sqlite.SQLiteDatabase db = storage().getReadableDatabase();
        ZangiContact contact;
        try (android.database.Cursor cursor = db.rawQuery("SELECT id, ext_id, name, first_name, last_name, pp_uri_suffix, zangi FROM contacts WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            contact = new ZangiContact();
            contact.setId(cursor.getLong(0));
            contact.setExtId(cursor.isNull(1) ? null : cursor.getLong(1));
            contact.setName(cursor.getString(2));
            contact.setFirstName(cursor.getString(3));
            contact.setLastName(cursor.getString(4));
            contact.setPpUriSuffix(cursor.getString(5));
            contact.setZangi(cursor.getInt(6) != 0);
        }
        try (android.database.Cursor cursor = db.rawQuery("SELECT n.number, n.full_number, n.label, n.zangi, n.favorite, c.ext_id "
                + "FROM contact_numbers n JOIN contacts c ON c.id = n.contact_id WHERE n.contact_id = ? ORDER BY n.rowid", new String[]{String.valueOf(id)})) {
            while (cursor.moveToNext()) {
                contact.getNumbers().add(StorageService.readNumber(cursor));
            }
        }
        return contact;
    }
}
