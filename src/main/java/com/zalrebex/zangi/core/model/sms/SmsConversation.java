package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.helpers.MessageItem;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * A chat, single or group: its jid and the other party's number, its names, its contact, its
 * last message and its list state (unread count, pinned, hidden, muted).
 */
public class SmsConversation implements MessageItem {

    /** The title of the chat; also read and written as the conversation name. */
    public String title;

    /** The name the conversation list shows for the chat. */
    public String displayName;

    private long id;
    private String jid;
    private String number;
    private String displayNumber;
    private String e164number;
    private ZangiContact contact;
    private ConversationInfo info;
    private ZangiMessage lastMessage;
    private int unreadCount;
    private boolean group;
    private boolean isNew;
    private boolean system;
    private boolean pinned;
    private boolean hidden;
    private boolean muteHidden;
    private boolean forwarded;
    private boolean openedFromSearch;

    public SmsConversation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The chat's jid; the other party's number when no jid was set. */
    public String getJid() {
        return jid != null ? jid : number;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /** The same value as getJid(). */
    public String getConversationJid() {
        return getJid();
    }

    /** The other party's number. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The other party's number; the same value as getNumber(). */
    public String getPhoneNumber() {
        return number;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.number = phoneNumber;
    }

    /** The number messages go to; the same value as getNumber(). */
    public String getAddress() {
        return number;
    }

    /** The number to look the contact up by; the same value as getNumber(). */
    public String getContactNumber() {
        return number;
    }

    /** The number as shown; the plain number when no display form was set. */
    public String getDisplayNumber() {
        return displayNumber != null ? displayNumber : number;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** The number in E.164 form; the plain number when no E.164 form was set. */
    public String getE164number() {
        return e164number != null ? e164number : number;
    }

    public void setE164number(String e164number) {
        this.e164number = e164number;
    }

    public String getConversationName() {
        return title;
    }

    public void setConversationName(String conversationName) {
        this.title = conversationName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ZangiContact getContact() {
        return contact;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    /** Links the contact and sets the other party's number. */
    public void setContact(ZangiContact contact, String number) {
        this.contact = contact;
        this.number = number;
    }

    /** Links the contact and takes its name as the display name. */
    public void setContactInfo(ZangiContact contact) {
        this.contact = contact;
        if (contact != null) {
            this.displayName = contact.getDisplayName();
        }
    }

    /** Links the contact, takes its name as the display name and sets the other party's number. */
    public void setContactInfo(ZangiContact contact, String number) {
        setContactInfo(contact);
        this.number = number;
    }

    /** The chat's info: the group title for a group chat. */
    public ConversationInfo getGroupInfo() {
        return info;
    }

    public void setGroupInfo(ConversationInfo info) {
        this.info = info;
    }

    /** The same value as getGroupInfo(). */
    public ConversationInfo getInfo() {
        return info;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** True for a chat that is being started and is not stored yet. */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /** True for the app's own system chat. */
    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** True when the chat offers no mute option. */
    public boolean isMuteHidden() {
        return muteHidden;
    }

    public void setMuteHidden(boolean muteHidden) {
        this.muteHidden = muteHidden;
    }

    /** True when the chat is opened to forward messages into it. */
    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    /** True when the chat is opened from a search hit. */
    public boolean isOpenedFromSearch() {
        return openedFromSearch;
    }

    public void setOpenedFromSearch(boolean openedFromSearch) {
        this.openedFromSearch = openedFromSearch;
    }

    @Override
    public Type getType() {
        return Type.CHAT_CONTACTS;
    }
}
