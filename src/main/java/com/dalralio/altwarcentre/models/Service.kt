/*
 * Holds one service record that Gson fills from JSON, binding each annotated property to the key
 * named in its annotation.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

/**
 * The unannotated name property binds to a JSON key spelled name, and because every parameter has
 * a default, an absent key leaves its default in place.
 */
data class Service (
    @SerializedName("category_name") var categoryName: String = "",
    @SerializedName("department_id") var departmentId: String = "",
    @SerializedName("description_arabic") var descriptionArabic: String = "",
    @SerializedName("description_enlish") var descriptionEnglish: String = "",
    @SerializedName("id") var id: String = "",
    @SerializedName("is_enabled") var isEnabled: Boolean = false,
    @SerializedName("service_name_arabic") var serviceNameArabic: String = "",
    @SerializedName("service_name_english") var serviceNameEnglish: String = "",
    var name: String = "",
)
