/*
 * Retrofit interface for the pricing and sticker endpoints, resolved against the base URL that
 * HTTPServices sets. {name} segments are filled from @Path arguments and @Query arguments are
 * appended as query parameters. Every body is parsed by Gson into a RequestResponse wrapper.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.Country
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.Metas
import com.zalrebex.zangi.core.model.http.Sticker
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface HTTPServicesApi {
    @GET("call-rates/{currency}")
    fun getCountriesPriceList(@Path("currency") currency: String): retrofit2.Call<RequestResponse<CountriesRateResponse>>

    /**
     * Example: currency "USD" and countryCode "AM" request call-rates/USD/AM.
     */
    @GET("call-rates/{currency}/{countryCode}")
    fun getCountryPrice(@Path("currency") currency: String,
                        @Path("countryCode") countryCode: String): retrofit2.Call<RequestResponse<CountryRateResponse>>

    @GET("stickers/countries")
    fun getStickersCountries(): retrofit2.Call<RequestResponse<List<Country>>>

    @GET("stickers/metas")
    fun getStickersMetas(): retrofit2.Call<RequestResponse<Metas>>

    /**
     * Example: countryId 3 and categoryId 7 request stickers?country_id=3&category_id=7&offset=0.
     */
    @GET("stickers")
    fun getStickersBucketList(@Query("country_id") countryId: Int,
                              @Query("category_id") categoryId: Int,
                              @Query("offset") offset: Int = 0): retrofit2.Call<RequestResponse<List<Sticker>>>

    @GET("stickers/{package_id}")
    fun getStickersBucket(@Path("package_id") packageId: Int): retrofit2.Call<RequestResponse<Sticker>>

}
