/*
 * Metadata lists of categories, countries and banners, grouped together.
 */
package com.zalrebex.zangi.core.model.http

data class Metas(
    var categories: List<Category>,
    var countries: List<Country>,
    var banners: List<Banner>
)
