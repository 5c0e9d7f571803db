package com.zalrebex.zangi.core.model.http

/**
 * The call rates of all countries in one currency.
 */
data class CountriesRateResponse(
    var currency: String,
    var countries: List<CountryRateResponse>
)
