/*
 * Receives named events with optional string data; JivoSdk calls it on the main thread.
 */
package com.dalralio.altwarcentre.jivo

interface JivoDelegate {
    fun onEvent(name: String?, data: String?)
}
