/*
 * Forwards one heartbeat snapshot to the repository's heartbeat call unchanged.
 */
package cn.telroren.gateway.domain

class SendHeartbeatUseCase(private val repository: GatewayRepository) {
    operator fun invoke(heartbeat: GatewayHeartbeat) = repository.heartbeat(heartbeat)
}
