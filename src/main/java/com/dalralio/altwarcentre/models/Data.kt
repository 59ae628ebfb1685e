/*
 * Holds one name and value pair read from the capitalized JSON keys Name and Value.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("Name")
    val name: String = "",
    @SerializedName("Value")
    val value: String = ""
)
