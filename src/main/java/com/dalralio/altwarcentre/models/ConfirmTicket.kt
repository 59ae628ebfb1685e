/*
 * Holds one external id, which is an empty string by default.
 */
package com.dalralio.altwarcentre.models

data class ConfirmTicket(val externalId: String = "")
