package com.zalrebex.zangi.core.services.impl

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sits in the HTTPServices client in front of every call; the requests go out as they are built.
 */
object HTTPServicesInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
