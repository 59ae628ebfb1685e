/*
 * Describes a department read from JSON, with English and Arabic names, titles and descriptions
 * plus an optional list of DepartmentImages.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

/**
 * Every property except id is nullable and defaults to null, so callers must handle absent values.
 * id and images map by their property names. descriptionEnglish reads the key description_enlish
 * exactly as spelled, so changing that string would stop the value from loading.
 */
data class Department(
    val id: Int = 0,
    @SerializedName("ref_id")
    val refId: String? = null,
    @SerializedName("image_name")
    val imageName: String? = null,
    @SerializedName("department_name_arabic")
    val departmentNameArabic: String? = null,
    @SerializedName("department_name_english")
    val departmentNameEnglish: String? = null,
    @SerializedName("title_english")
    val titleEnglish: String? = null,
    @SerializedName("title_arabic")
    val titleArabic: String? = null,
    @SerializedName("description_arabic")
    val descriptionArabic: String? = null,
    @SerializedName("description_enlish")
    val descriptionEnglish: String? = null,
    val images: ArrayList<DepartmentImages>? = null
)
