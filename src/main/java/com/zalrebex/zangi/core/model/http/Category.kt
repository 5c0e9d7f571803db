/*
 * A package category with its numeric id and display name.
 */
package com.zalrebex.zangi.core.model.http

data class Category(
    var package_category_id: Int,
    var name: String
)
