/*
 * Mutable holder for a single publicId string.
 */
package com.dalralio.altwarcentre.models

data class ReserveTicket(var publicId: String = "")
