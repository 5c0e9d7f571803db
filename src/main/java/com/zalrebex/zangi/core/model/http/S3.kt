package com.zalrebex.zangi.core.model.http

/**
 * S3 storage location given as a bucket name and key prefix.
 */
data class S3(
    var bucket: String,
    var prefix: String
)
