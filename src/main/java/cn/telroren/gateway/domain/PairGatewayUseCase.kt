/*
 * Invokable wrapper that passes a pairing request straight to the repository's pair call.
 */
package cn.telroren.gateway.domain

class PairGatewayUseCase(private val repository: GatewayRepository) {
    operator fun invoke(request: PairingRequest): Result<GatewayIdentity> = repository.pair(request)
}
