/*
 * Device status fields for a heartbeat: SMS permission, battery optimization, app version and
 * network type.
 */
package cn.telroren.gateway.domain

data class GatewayHeartbeat(
    val smsPermission: Boolean,
    val batteryOptimized: Boolean,
    val appVersion: String,
    val networkType: String,
    val lastError: String = "",
)
