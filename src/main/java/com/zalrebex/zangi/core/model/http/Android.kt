/*
 * Android-specific package config, carrying the S3 storage location.
 */
package com.zalrebex.zangi.core.model.http

data class Android(
    var s3: S3
)
