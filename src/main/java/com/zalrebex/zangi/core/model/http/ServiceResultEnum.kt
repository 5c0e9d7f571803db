package com.zalrebex.zangi.core.model.http

/**
 * Outcome of a web service call.
 */
enum class ServiceResultEnum {
    SUCCESS,
    FAILURE
}
