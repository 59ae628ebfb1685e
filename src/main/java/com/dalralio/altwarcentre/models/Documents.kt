/*
 * Gson maps a document record to its category, user id, display and stored names, type and file
 * path; every parameter has a default, so Kotlin emits a no-arg constructor and keys absent from
 * the JSON keep these defaults.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class Documents(
    @SerializedName("category_id") val categoryId: Int = 0,
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("document_name") val documentName: String = "",
    @SerializedName("document_type") val documentType: String = "",
    @SerializedName("file_path") val filePath: String = "",
    @SerializedName("id") val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0
)
