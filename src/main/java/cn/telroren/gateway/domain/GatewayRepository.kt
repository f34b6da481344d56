/*
 * Contract for gateway operations: pairing, app login, enrollment, fetching jobs, reporting job
 * status and heartbeats, and clearing stored pairing or login. Most calls return a Result, so
 * callers inspect failures as values.
 */
package cn.telroren.gateway.domain

interface GatewayRepository {
    fun connectionState(): GatewayConnectionState
    fun pair(request: PairingRequest): Result<GatewayIdentity>
    fun appLogin(request: AppLoginRequest): Result<GatewayConnectionState>
    fun enroll(request: EnrollmentRequest): Result<GatewayIdentity>
    /**
     * Success may carry null, so callers must handle having no job.
     */
    fun nextJob(): Result<GatewayJob?>
    fun updateJobStatus(
        jobId: String,
        status: GatewayJobStatus,
        messageId: String = "",
        error: String = "",
    ): Result<Unit>
    fun heartbeat(heartbeat: GatewayHeartbeat): Result<Unit>
    fun createStudioLaunchUrl(): Result<String?>
    fun clearPairing()
    fun logoutApp()
}
