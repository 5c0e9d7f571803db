package com.zalrebex.zangi.core.config

/**
 * The kinds of server URL that ZangiWrapper.getUrlByType hands out, by ordinal: the JSON API of
 * HTTPServices (prices, stickers) and the bucket/key file store that the download manager reads.
 */
enum class AppUrl {
    PRICES,
    FILES
}
