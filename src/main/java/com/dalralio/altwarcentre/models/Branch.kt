/*
 * A branch's id and name, both defaulting to empty strings.
 */
package com.dalralio.altwarcentre.models

data class Branch(
    val id: String = "",
    val name: String = ""
)
