package com.zalrebex.zangi.core.model.sms

/**
 * A member of a group chat: phone number, name, avatar reference and its admin flags.
 */
class GroupMember(
    var phone: String,
    var name: String,
    var avatar: String,
    var isAdmin: Boolean,
    var isOwner: Boolean = false
)
