/*
 * One file for a multipart upload: the file name written in its part header and the raw bytes of
 * its content.
 */
package com.dalralio.altwarcentre.models

class MultipartDataPart(val fileName: String, val content: ByteArray)
