/*
 * Holds one service category parsed by Gson; each property is nullable and stays null when its key
 * is absent.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class ServiceCategory(
    @SerializedName("department_id") val departmentId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("category_arabic") val categoryArabic: String? = null
)
