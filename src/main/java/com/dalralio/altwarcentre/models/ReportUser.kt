/*
 * Gson-mapped user record with every field, including both ids, held as a read-only string.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class ReportUser(
    @SerializedName("departmentId")
    val departmentId: String = "",
    @SerializedName("firstName")
    val firstName : String = "",
    @SerializedName("id")
    val id : String = "",
    @SerializedName("lastName")
    val lastName: String = "",
    @SerializedName("username")
    val username : String = ""
)
