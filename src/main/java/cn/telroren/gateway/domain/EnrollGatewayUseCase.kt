/*
 * Enrolls this device through GatewayRepository and returns the resulting identity wrapped in a
 * Result.
 */
package cn.telroren.gateway.domain

class EnrollGatewayUseCase(
    private val repository: GatewayRepository,
) {
    operator fun invoke(request: EnrollmentRequest): Result<GatewayIdentity> {
        return repository.enroll(request)
    }
}
