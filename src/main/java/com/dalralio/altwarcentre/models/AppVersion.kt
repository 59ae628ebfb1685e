/*
 * Holds a single version number, which is 0 when the field is not present.
 */
package com.dalralio.altwarcentre.models

data class AppVersion(val version: Int = 0)
