/*
 * Delegates to GatewayRepository.createStudioLaunchUrl, returning a Result whose value may be
 * null.
 */
package cn.telroren.gateway.domain

class CreateStudioLaunchUrlUseCase(
    private val repository: GatewayRepository,
) {
    operator fun invoke(): Result<String?> = repository.createStudioLaunchUrl()
}
