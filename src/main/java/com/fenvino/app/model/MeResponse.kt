/*
 * Holds an account's profile and settings decoded with kotlinx.serialization, where defaults fill
 * any field the input omits.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Only accountId and email lack defaults, so decoding fails without them, while input lacking
 * planTier yields "free".
 */
@Serializable
data class MeResponse(
    val accountId: String,
    val email: String,
    val name: String? = null,
    val locale: String = "en",
    val emailVerified: Boolean = false,
    val planTier: String = "free",
    val region: String = "ch",
    val baseCurrency: String? = null,
    val country: String? = null,
    val aiDefault: Boolean = false,
    val credits: Int = 0,
    val locationConsent: Boolean = false,
    val shareForAnalysis: Boolean = false,
    val byoActive: Boolean = false,
    val groupName: String? = null,
    val groupLogo: Boolean = false,
)
