/*
 * Holds one user's record for Gson JSON, with every property mutable and defaulted so it can be
 * built empty and filled field by field.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class User(
    var id: Int = 0,
    var password: String? = null,
    @SerializedName("f_name")
    var fName: String? = null,
    @SerializedName("l_name")
    var lName: String? = null,
    var mobile: String? = null,
    @SerializedName("email_id")
    var emailId: String? = null,
    @SerializedName("nationality")
    var nationalityId: Int = 0,
    @SerializedName("gender")
    var genderId: Int = 0,
    var age: Int = 0,
    var device: Int = 0,
    @SerializedName("push_token")
    var pushToken: String? = null,
    var otp: String? = null,
    @SerializedName("profile_image")
    var profileImage: String? = null,
    var countryName: String? = null,
    var genderName: String? = null,
    var accessToken: String? = null,
    @SerializedName("user_type")
    var userType: String? = null,
    var referenceId: String? = null,
)
