/*
 * Gson reads a document category as an id with a name and an Arabic name.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class DocumentCategory(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("name_arabic") val nameArabic: String = ""
)
