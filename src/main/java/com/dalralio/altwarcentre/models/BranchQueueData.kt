/*
 * Queue figures for one branch: name, last-update text, served and waiting counts, two averages,
 * and open and closed counts.
 */
package com.dalralio.altwarcentre.models

data class BranchQueueData(
    val name: String,
    val lastUpdated: String,
    val served: Int,
    val waiting: Int,
    val avgWt: Int,
    val avgTrt: Int,
    val open: Int,
    val closed: Int
)
