/*
 * Gson-mapped report row whose numeric-looking Value and EmpTotal fields are kept as strings, plus
 * a client-side colour.
 */
package com.dalralio.altwarcentre.models

import android.graphics.Color
import com.google.gson.annotations.SerializedName

data class ReportData(
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("MonthName")
    var monthName: String = "",
    @SerializedName("Value")
    var value: String = "",
    @SerializedName("EmpTotal")
    var empTotal: String = "",
    var colour: Color? = null
)
