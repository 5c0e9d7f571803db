package com.zalrebex.zangi.core.model.sms.info

/**
 * The storage that one conversation's media take, in bytes.
 */
data class ConversationSize(
    val jid: String,
    val total: Long
)
