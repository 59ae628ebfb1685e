/*
 * Holds one contact entry read from JSON, with separate English and Arabic fields for name, phone
 * and timing.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a key missing from the JSON leaves an empty string or zero.
 */
data class Contact(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("image")
    val image: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("name_arabic")
    val nameArabic: String = "",
    @SerializedName("phone")
    val phone: String = "",
    @SerializedName("phone_arabic")
    val phoneArabic: String = "",
    @SerializedName("timing_arabic")
    val timingArabic: String = "",
    @SerializedName("timing_english")
    val timingEnglish: String = ""
)
