/*
 * Snapshot of the gateway's authentication and configuration flags, with server, user and device
 * details.
 */
package cn.telroren.gateway.domain

data class GatewayConnectionState(
    val authenticated: Boolean,
    val configured: Boolean,
    val serverUrl: String,
    val username: String,
    val deviceId: String,
    val deviceName: String,
)
