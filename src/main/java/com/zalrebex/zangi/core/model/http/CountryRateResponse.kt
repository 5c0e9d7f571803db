package com.zalrebex.zangi.core.model.http

/**
 * The call rate to one country, in the currency that was asked for.
 */
data class CountryRateResponse(
    var country_code: String,
    var country_name: String,
    var currency: String,
    var rate: Double
)
