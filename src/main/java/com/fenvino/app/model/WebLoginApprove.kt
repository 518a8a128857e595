package com.fenvino.app.model

import kotlinx.serialization.Serializable

/** Approve a desktop web login. All fields snake_case in JSON: login_id, code. */
@Serializable
data class WebLoginApprove(
    val loginId: String,
    val code: String,
)
