/*
 * Delegates fetching the next pending job to the repository's nextJob.
 */
package cn.telroren.gateway.domain

class PollNextJobUseCase(private val repository: GatewayRepository) {
    operator fun invoke() = repository.nextJob()
}
