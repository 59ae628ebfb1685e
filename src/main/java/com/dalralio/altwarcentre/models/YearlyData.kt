/*
 * Groups a nullable list of ReportData entries under one year label.
 */
package com.dalralio.altwarcentre.models

import java.util.ArrayList

data class YearlyData(
    var year: String? = null,
    var data: ArrayList<ReportData>? = null
)
