package com.zalrebex.zangi.core.model.http

/**
 * The sticker service's last answer, held by the sticker service.
 */
class StickersServiceResultItem
