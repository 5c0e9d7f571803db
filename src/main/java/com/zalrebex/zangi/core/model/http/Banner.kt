/*
 * A banner package, identified by id and code, with its config.
 */
package com.zalrebex.zangi.core.model.http

data class Banner(
    var package_id: Int,
    var package_code: Long,
    var config: Config
)
