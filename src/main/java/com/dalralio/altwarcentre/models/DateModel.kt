/*
 * Wraps one date string, empty by default, with no JSON key mapping.
 */
package com.dalralio.altwarcentre.models

data class DateModel(
    var date: String = ""
)
