/*
 * Pairs a date string with a time string, both empty by default.
 */
package com.dalralio.altwarcentre.models

data class TimeModel(
    var date: String = "",
    var time: String = ""
)
