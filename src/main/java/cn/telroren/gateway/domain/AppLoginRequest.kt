/*
 * Holds the server URL and credentials entered for an app sign-in.
 */
package cn.telroren.gateway.domain

data class AppLoginRequest(
    val serverUrl: String,
    val username: String,
    val password: String,
)
