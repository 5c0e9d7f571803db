package com.zalrebex.zangi.core.model.http

/**
 * A web service answer: its outcome and, when there is one, its body.
 */
class ServiceResult<T>(val status: ServiceResultEnum, val body: T?) {

    /** True when the call succeeded. */
    val isOk: Boolean
        get() = status == ServiceResultEnum.SUCCESS
}
