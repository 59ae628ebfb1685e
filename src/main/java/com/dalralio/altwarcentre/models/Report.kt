/*
 * Gson-mapped report with an optional name and an optional list of ReportData rows.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class Report(
    @SerializedName("reportName")
    var reportName: String? = null,
    var data: ArrayList<ReportData>? = null
)
