/*
 * Gson maps feedback text and a numeric rating tied to an invoice id and a user id.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class Feedback(
    @SerializedName("feedback")  val feedback: String = "",
    @SerializedName("id") val id: Int = 0,
    @SerializedName("invoice_id") val invoiceId: Int = 0,
    @SerializedName("rating") val rating: Int = 0,
    @SerializedName("user_id") val userId: Int = 0
)
