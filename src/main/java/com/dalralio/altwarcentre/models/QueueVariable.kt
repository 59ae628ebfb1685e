/*
 * Immutable value type pairing a string name with a string value.
 */
package com.dalralio.altwarcentre.models

data class QueueVariable(
    val name: String = "",
    val value: String = "",
)
