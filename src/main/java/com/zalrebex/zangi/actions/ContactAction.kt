package com.zalrebex.zangi.actions

/**
 * What the contact screen does with the number picked in its numbers sheet.
 */
enum class ContactAction {
    FREE_CALL,
    FREE_VIDEO_CALL,
    MESSAGE,
    CALL_OUT,
    CALL_BACK,
    CHAT_BACKGROUND,
    ADD_TO_FAVORITE,
    INVITE,
    CREATE_GROUP
}
