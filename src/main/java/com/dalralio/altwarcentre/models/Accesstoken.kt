/*
 * Gson model for the "access_token" JSON key; the field stays null when the key is absent.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class Accesstoken(
    @SerializedName("access_token") val accessToken: String? = null
)
