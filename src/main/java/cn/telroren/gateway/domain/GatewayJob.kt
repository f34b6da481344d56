/*
 * One message job from nextJob, with recipient, phone, content, card link, and schedule and expiry
 * times held as strings.
 */
package cn.telroren.gateway.domain

data class GatewayJob(
    val id: String,
    val batchId: String,
    val recipientName: String,
    val phone: String,
    val content: String,
    val cardUrl: String,
    val scheduledAt: String,
    val expiresAt: String,
)
