package com.zalrebex.zangi.core.services.impl

/**
 * The envelope of every HTTPServicesApi answer: {"error": false, "result": ...}. An error or a
 * missing result counts as a failure for the callers.
 */
data class RequestResponse<T>(
    var error: Boolean,
    var result: T?
)
