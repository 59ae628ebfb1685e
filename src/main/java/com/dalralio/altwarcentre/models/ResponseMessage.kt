/*
 * Gson-mapped reply that maps snake_case keys to camelCase, with code defaulting to 0 and body to
 * null.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class ResponseMessage(
    @SerializedName("response_code")
    val responseCode : Int = 0,
    @SerializedName("response_body")
    val responseBody : String? = null
)
