/*
 * Holds a new support ticket as kotlinx-serializable data; only message has no default, and three
 * properties map to snake_case serial names.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether defaulted values appear in encoded output depends on the Json instance's encodeDefaults
 * setting.
 */
@Serializable
data class SupportTicketCreate(
	val topic: String = "other",
	val subject: String = "",
	val message: String,
	val diagnostics: String = "",
	val platform: String = "windows",
	@SerialName("app_version_name") val appVersionName: String = "",
	@SerialName("app_version_code") val appVersionCode: Int = 0,
	val language: String = "ru",
	@SerialName("server_id") val serverId: Long? = null,
)
