/*
 * A country entry pairing its id, region code and name.
 */
package com.zalrebex.zangi.core.model.http

data class Country(
    var country_id: Int,
    var region_code: String,
    var country_name: String
)
