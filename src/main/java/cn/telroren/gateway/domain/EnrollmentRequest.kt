/*
 * Device and app details, plus the install id, passed to GatewayRepository.enroll.
 */
package cn.telroren.gateway.domain

data class EnrollmentRequest(
    val name: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val appVersion: String,
    val appVariant: String,
    val installId: String,
)
