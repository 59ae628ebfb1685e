/*
 * Gson fills department transaction totals: a name, its Arabic form, a count and a quantity; each
 * key already matches its property name.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class DepartmentTransactions(
    @SerializedName("departmentName") val departmentName: String = "",
    @SerializedName("departmentNameArabic") val departmentNameArabic: String = "",
    @SerializedName("totalCount") val totalCount: Int = 0,
    @SerializedName("totalQuantity") val totalQuantity: Int = 0
)
