/*
 * The signed-in app session that SecureGatewayStore persists, with the token encrypted.
 */
package cn.telroren.gateway.domain

data class AppSession(
    val serverUrl: String,
    val username: String,
    val sessionToken: String,
)
