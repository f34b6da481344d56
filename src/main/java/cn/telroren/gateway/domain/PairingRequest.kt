/*
 * Input to pair: server URL, pairing code, device name, hardware and Android details, app variant
 * and install ID.
 */
package cn.telroren.gateway.domain

data class PairingRequest(
    val serverUrl: String,
    val code: String,
    val name: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val appVariant: String,
    val installId: String,
)
