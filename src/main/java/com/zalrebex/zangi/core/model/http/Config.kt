/*
 * Package config, holding the Android settings nested inside it.
 */
package com.zalrebex.zangi.core.model.http

data class Config(
    var android: Android
)
