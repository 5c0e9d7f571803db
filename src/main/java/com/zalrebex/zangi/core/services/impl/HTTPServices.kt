/*
 * A singleton Retrofit client for the call-rate and sticker endpoints declared in HTTPServicesApi.
 * Its init block runs once, on first access. It adds HTTPServicesInterceptor to the OkHttp
 * builder, reads the base URL for AppUrl.PRICES, and sets a Gson converter and the main-thread
 * callback executor. Each request method enqueues its call and returns at once; the caller's
 * Callback later runs on the main thread.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.config.AppUrl
import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.Country
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.Metas
import com.zalrebex.zangi.core.model.http.Sticker
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import okhttp3.OkHttpClient
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HTTPServices {
    /**
     * The builder is kept so that the interceptor can be added in init before build() is called;
     * the interceptor only applies because addInterceptor runs first.
     */
    private val httpClient = OkHttpClient.Builder()

    private val retrofit: Retrofit
    private val httpServicesApi: HTTPServicesApi

    init {
        httpClient.addInterceptor(HTTPServicesInterceptor)

        // The base URL is read once here, so a later change to the PRICES URL is not seen by this
        // client.
        retrofit = Retrofit.Builder()
                .baseUrl(ZangiWrapper.getUrlByType(AppUrl.PRICES.ordinal))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                // What Retrofit does by itself on Android; under the JVM host it must be told.
                .callbackExecutor(ZangiApplication.getMainThreadExecutor())
                .build()

        httpServicesApi = retrofit.create<HTTPServicesApi>(HTTPServicesApi::class.java)
    }

    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse>>) {
        // The call runs asynchronously, and success or failure arrives only through the callback.
        httpServicesApi.getCountriesPriceList(currency).enqueue(callback)
    }

    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse>>) {
        httpServicesApi.getCountryPrice(currency, countryCode).enqueue(callback)
    }

    fun requestStickersCountries(callback: retrofit2.Callback<RequestResponse<List<Country>>>) {
        httpServicesApi.getStickersCountries().enqueue(callback)
    }

    fun requestStickersMetas(callback: retrofit2.Callback<RequestResponse<Metas>>) {
        httpServicesApi.getStickersMetas().enqueue(callback)
    }

    fun requestStickersBucketList(countryId: Int, categoryId: Int, callback: retrofit2.Callback<RequestResponse<List<Sticker>>>) {
        // The offset is always 0, so only the first page of the list is requested.
        httpServicesApi.getStickersBucketList(countryId, categoryId, 0).enqueue(callback)
    }

    fun requestStickersBucket(packageId: Int, callback: retrofit2.Callback<RequestResponse<Sticker>>) {
        httpServicesApi.getStickersBucket(packageId).enqueue(callback)
    }
}
