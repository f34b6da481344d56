/*
 * Job outcomes passed to updateJobStatus, each carrying its lowercase wireValue text.
 */
package cn.telroren.gateway.domain

enum class GatewayJobStatus(val wireValue: String) {
    SENT("sent"),
    DELIVERED("delivered"),
    FAILED("failed"),
}
