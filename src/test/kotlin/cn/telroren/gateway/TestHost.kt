package cn.telroren.gateway

import android.content.Context
import android.os.Looper
import cn.telroren.gateway.data.SecureGatewayStore
import cn.telroren.gateway.domain.AppLoginRequest
import cn.telroren.gateway.domain.EnrollGatewayUseCase
import cn.telroren.gateway.domain.EnrollmentRequest
import cn.telroren.gateway.domain.GatewayIdentity
import cn.telroren.gateway.stub.AndroidKeyStoreStub
import cn.telroren.gateway.stub.SmsServiceStub
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/** The host's parts for the tests: the device stand-ins and one server stand-in per test JVM. */
object TestHost {
    const val USER = "studio"
    const val PASSWORD = "secret123"

    val serverUrl: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/GatewayServer.java", "$port", "$USER:$PASSWORD")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        waitUntil(60_000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        "http://127.0.0.1:$port"
    }

    fun setUp(): String {
        AndroidKeyStoreStub.install()
        SmsServiceStub.install()
        return serverUrl
    }

    /** Logs in and enrols this phone through the app's repository, as the login button does. */
    fun enrol(context: Context, name: String): GatewayIdentity {
        val repository = GatewayRuntime.repository(context)
        repository.appLogin(AppLoginRequest(serverUrl, USER, PASSWORD)).getOrThrow()
        val installId = SecureGatewayStore(context).installId()
        return EnrollGatewayUseCase(repository)
            .invoke(EnrollmentRequest(name, "maker", "model", "15", "1.0.8", "studio", installId))
            .getOrThrow()
    }

    /** Queues a job on the server stand-in as the studio would, and gives its id. */
    fun queueJob(content: String, expiresAt: String = "2099-01-01T00:00:00Z", phone: String = "13800138000"): String = stub(
        "POST",
        "/stub/jobs",
        JSONObject().put("recipientName", "小满").put("phone", phone).put("content", content)
            .put("cardUrl", "$serverUrl/cards/1").put("scheduledAt", "2026-12-18T08:00:00Z").put("expiresAt", expiresAt),
    ).getString("id")

    fun stub(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    fun devices(): List<JSONObject> = stub("GET", "/stub/devices").getJSONArray("devices").objects()

    fun job(id: String): JSONObject = stub("GET", "/stub/jobs").getJSONArray("jobs").objects().first { it.getString("id") == id }

    /** Runs the main looper while waiting, so work posted back from background threads lands. */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
