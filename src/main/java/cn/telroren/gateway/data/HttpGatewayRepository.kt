/*
 * Implements the repository over HttpURLConnection and leaves all persistence to the store. Every
 * public call is wrapped in runCatching, so network and parse failures, a missing login and
 * refused requests come back as failed Results rather than thrown exceptions. Login saves a
 * session token. Enrolment (which uses that session) and pairing (which uses a one-time code) both
 * end in saveIdentity, which stores the gateway token that nextJob, status updates and heartbeats
 * then send. All requests go through call, which sends JSON, reads JSON back and turns non-2xx
 * codes into IOExceptions.
 */
package cn.telroren.gateway.data

import cn.telroren.gateway.domain.AppLoginRequest
import cn.telroren.gateway.domain.AppSession
import cn.telroren.gateway.domain.EnrollmentRequest
import cn.telroren.gateway.domain.GatewayConnectionState
import cn.telroren.gateway.domain.GatewayHeartbeat
import cn.telroren.gateway.domain.GatewayIdentity
import cn.telroren.gateway.domain.GatewayJob
import cn.telroren.gateway.domain.GatewayJobStatus
import cn.telroren.gateway.domain.GatewayRepository
import cn.telroren.gateway.domain.PairingRequest
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Talks JSON over HTTP to the card studio's server. App calls carry the session token, gateway
 * calls the gateway token, both as a Bearer header; a refused call fails with the server's error.
 */
class HttpGatewayRepository(
    private val store: SecureGatewayStore,
) : GatewayRepository {
    override fun connectionState(): GatewayConnectionState = store.connectionState()

    override fun appLogin(request: AppLoginRequest): Result<GatewayConnectionState> = runCatching {
        val serverUrl = request.serverUrl.trim().trimEnd('/')
        val body = JSONObject().put("username", request.username).put("password", request.password)
        val response = call("POST", serverUrl, "/api/app/login", null, body)
        // If the reply has no sessionToken, getString throws and nothing is saved.
        store.saveAppSession(AppSession(serverUrl, request.username, response.getString("sessionToken")))
        store.connectionState()
    }

    override fun enroll(request: EnrollmentRequest): Result<GatewayIdentity> = runCatching {
        // Without a saved login this fails with the please-log-in message before any request is
        // sent.
        val session = store.appSession() ?: throw IOException("请先登录")
        val body = device(request.name, request.manufacturer, request.model, request.androidVersion, request.appVariant, request.installId)
            .put("appVersion", request.appVersion)
        // The identity is saved under the session's server URL, since the enrolment request
        // carries none.
        saveIdentity(session.serverUrl, call("POST", session.serverUrl, "/api/gateway/enroll", session.sessionToken, body))
    }

    override fun pair(request: PairingRequest): Result<GatewayIdentity> = runCatching {
        val serverUrl = request.serverUrl.trim().trimEnd('/')
        val body = device(request.name, request.manufacturer, request.model, request.androidVersion, request.appVariant, request.installId)
            .put("code", request.code)
        saveIdentity(serverUrl, call("POST", serverUrl, "/api/gateway/pair", null, body))
    }

    /**
     * A 2xx reply without a job object means nothing is queued and yields null. id and phone are
     * required and throw if absent; the other fields fall back to empty strings.
     */
    override fun nextJob(): Result<GatewayJob?> = runCatching {
        val identity = gateway()
        val job = call("GET", identity.serverUrl, "/api/gateway/jobs/next", identity.token, null).optJSONObject("job")
        job?.let {
            GatewayJob(
                id = it.getString("id"),
                batchId = it.optString("batchId"),
                recipientName = it.optString("recipientName"),
                phone = it.getString("phone"),
                content = it.optString("content"),
                cardUrl = it.optString("cardUrl"),
                scheduledAt = it.optString("scheduledAt"),
                expiresAt = it.optString("expiresAt"),
            )
        }
    }

    override fun updateJobStatus(
        jobId: String,
        status: GatewayJobStatus,
        messageId: String,
        error: String,
    ): Result<Unit> = runCatching {
        val identity = gateway()
        val body = JSONObject().put("status", status.wireValue).put("messageId", messageId).put("error", error)
        // The id is URL-encoded so that one with slashes or spaces stays a single path segment.
        val path = "/api/gateway/jobs/${URLEncoder.encode(jobId, "UTF-8")}/status"
        call("POST", identity.serverUrl, path, identity.token, body)
        Unit
    }

    override fun heartbeat(heartbeat: GatewayHeartbeat): Result<Unit> = runCatching {
        val identity = gateway()
        val body = JSONObject()
            .put("smsPermission", heartbeat.smsPermission)
            .put("batteryOptimized", heartbeat.batteryOptimized)
            .put("appVersion", heartbeat.appVersion)
            .put("networkType", heartbeat.networkType)
            .put("lastError", heartbeat.lastError)
        call("POST", identity.serverUrl, "/api/gateway/heartbeat", identity.token, body)
        Unit
    }

    override fun createStudioLaunchUrl(): Result<String?> = runCatching {
        val session = store.appSession() ?: throw IOException("请先登录")
        // An empty JSON object is sent as the body. A missing or blank url field becomes null
        // rather than an empty string.
        call("POST", session.serverUrl, "/api/app/studio-launch", session.sessionToken, JSONObject())
            .optString("url").ifBlank { null }
    }

    override fun clearPairing() = store.clearGateway()

    override fun logoutApp() = store.clearAll()

    /**
     * Fields shared by the enrol and pair bodies; each caller adds its own extra field, appVersion
     * or code.
     */
    private fun device(
        name: String,
        manufacturer: String,
        model: String,
        androidVersion: String,
        appVariant: String,
        installId: String,
    ): JSONObject = JSONObject()
        .put("name", name)
        .put("manufacturer", manufacturer)
        .put("model", model)
        .put("androidVersion", androidVersion)
        .put("appVariant", appVariant)
        .put("installId", installId)

    /**
     * Every call that uses the gateway token starts here, and it fails with the not-yet-bound
     * message when no identity is stored.
     */
    private fun gateway(): GatewayIdentity = store.identity() ?: throw IOException("本机尚未绑定网关")

    /**
     * token and deviceId are required and throw if missing; a missing name becomes an empty
     * string.
     */
    private fun saveIdentity(serverUrl: String, response: JSONObject): GatewayIdentity {
        val identity = GatewayIdentity(
            serverUrl = serverUrl,
            token = response.getString("token"),
            deviceId = response.getString("deviceId"),
            deviceName = response.optString("name"),
        )
        store.save(identity)
        return identity
    }

    /**
     * Opens one connection per call and always disconnects in finally. Connecting and reading each
     * time out after 15 seconds, and a body is written only when given, so GET sends none. On 2xx
     * the input stream is read, otherwise the error stream, which may be null and then counts as
     * empty text. Text that is not a JSON object becomes an empty object.
     */
    private fun call(method: String, serverUrl: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // On a refusal the server's error field becomes the message; otherwise the status code
            // is named, so a 502 with an HTML body gives 服务器返回 502.
            if (code !in 200..299) {
                throw IOException(json.optString("error").ifBlank { "服务器返回 $code" })
            }
            return json
        } finally {
            connection.disconnect()
        }
    }
}
