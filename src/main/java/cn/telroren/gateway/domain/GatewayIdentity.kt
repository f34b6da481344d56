/*
 * Server URL, token and device identifiers that pair and enroll return on success.
 */
package cn.telroren.gateway.domain

data class GatewayIdentity(
    val serverUrl: String,
    val token: String,
    val deviceId: String,
    val deviceName: String,
)
