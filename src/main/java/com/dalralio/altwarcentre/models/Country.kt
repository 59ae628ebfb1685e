/*
 * Carries a country's English and Arabic names, read from the JSON keys en_name and ar_name.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

/**
 * Both names may be null; id has no annotation, so Gson matches it by its property name.
 */
data class Country(
    @SerializedName("en_name")
    val name: String? = null,
    @SerializedName("ar_name")
    val nameArabic: String? = null,
    val id: Int = 0
)
