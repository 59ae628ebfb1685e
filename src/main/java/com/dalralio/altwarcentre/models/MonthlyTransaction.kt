/*
 * Gson maps a month's transaction total, giving the month as both a name and a number.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class MonthlyTransaction(
    @SerializedName("month_name") val monthName: String = "",
    @SerializedName("month_value") val monthValue: Int = 0,
    @SerializedName("total_transactions") val totalTransactions: Int = 0
)
