/*
 * Forwards a job status change to the repository, with messageId and error left empty unless
 * given.
 */
package cn.telroren.gateway.domain

class UpdateJobStatusUseCase(private val repository: GatewayRepository) {
    operator fun invoke(
        jobId: String,
        status: GatewayJobStatus,
        messageId: String = "",
        error: String = "",
    ) = repository.updateJobStatus(jobId, status, messageId, error)
}
