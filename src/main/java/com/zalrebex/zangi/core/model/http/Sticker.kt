package com.zalrebex.zangi.core.model.http

/**
 * A sticker package with id, code, name, description and config.
 */
data class Sticker(
    var package_id: Int,
    var package_code: Long,
    var name: String,
    var description: String,
    var config: Config
)
