/*
 * Holds one transaction record parsed from JSON by Gson, with each property filled from the key
 * named in its SerializedName annotation. Amounts, dates and times arrive as text and only the
 * invoice id is numeric. The keys DepartmentName and ServiceName fill the properties ending in
 * Arabic. Only feedBackStatus can change after the object is built.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Keys missing
 * from the JSON then leave an empty string, or zero for invoiceId.
 */
data class Transaction(
    @SerializedName("Amount")
    val amount: String = "",
    @SerializedName("CCCharge")
    val ccCharge: String = "",
    @SerializedName("CCType")
    val ccType: String = "",
    @SerializedName("CounterName")
    val counterName: String = "",
    @SerializedName("CustomerEmail")
    val customerEmail: String = "",
    @SerializedName("CustomerName")
    val customerName: String = "",
    @SerializedName("CustomerTrn")
    val customerTrn: String = "",
    @SerializedName("DateCreated")
    val dateCreated: String = "",
    @SerializedName("EDepartmentName")
    val eDepartmentName: String = "",
    @SerializedName("DepartmentName")
    val departmentNameArabic: String = "",
    @SerializedName("InvoiceId")
    val invoiceId: Int = 0,
    @SerializedName("MobileNo")
    val mobileNo: String = "",
    @SerializedName("PaymentType")
    val paymentType: String = "",
    @SerializedName("TimeCreated")
    val timeCreated: String = "",
    @SerializedName("VATAmount")
    val vatAmount: String = "",
    @SerializedName("feedBackStatus")
    var feedBackStatus: String = "",
    @SerializedName("userFName")
    val userFName: String = "",
    @SerializedName("userId")
    val userId: String = "",
    @SerializedName("userLName")
    val userLName: String = "",
    @SerializedName("EServiceName")
    val eServiceName: String = "",
    @SerializedName("ServiceName")
    val serviceNameArabic: String = "",
    @SerializedName("userMName")
    val userMName: String = ""
)
