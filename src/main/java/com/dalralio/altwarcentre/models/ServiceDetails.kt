/*
 * Holds the details and price of one service, as parsed by Gson from JSON.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

/**
 * Gson reads total_amount as an Int, so a fractional value there makes parsing fail, while
 * is_fixed stays a String.
 */
data class ServiceDetails(
    @SerializedName("is_fixed") val isFixed: String = "",
    @SerializedName("service_details") val serviceDetails: String = "",
    @SerializedName("service_details_arabic") val serviceDetailsArabic: String = "",
    @SerializedName("service_name") val serviceName: String = "",
    @SerializedName("service_name_arabic") val serviceNameArabic: String = "",
    @SerializedName("total_amount") val totalAmount: Int = 0
)
