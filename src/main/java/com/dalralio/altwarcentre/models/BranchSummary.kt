/*
 * A branch name paired with a mutable list of YearlyData; both fields may be null.
 */
package com.dalralio.altwarcentre.models

import java.util.ArrayList

data class BranchSummary(
    var branchName: String? = null,
    var data: ArrayList<YearlyData>? = null
)
