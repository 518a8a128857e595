/*
 * Serializable reply whose ticket may be omitted from the input and then defaults to null.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable data class ReportResponse(val ticket: String? = null)
