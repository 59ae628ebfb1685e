/*
 * Gson maps a JSON record tying an image name to a department id.
 */
package com.dalralio.altwarcentre.models

import com.google.gson.annotations.SerializedName

data class DepartmentImages(
    val id: Int = 0,
    @SerializedName("department_id") val departmentId: Int = 0,
    @SerializedName("image_name") val imageName: String? = null
)
