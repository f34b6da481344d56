/*
 * Robolectric tests of the background gateway: the service's polling, heartbeats and notification
 * text, SmsSender's per-part result tracking, and the conditions under which boot starts the
 * service. Tests enrol a phone against TestHost, queue jobs there, and use waitUntil to poll the
 * host's job and device records, since the work runs off the test thread. The shadow SmsManager
 * records what would have been sent, and deliver replays a saved sent or delivery PendingIntent
 * with a chosen result code. setUp clears the shadow's last-sent records, and tearDown destroys
 * any service a test started.
 */
package cn.telroren.gateway

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import cn.telroren.gateway.TestHost.waitUntil
import cn.telroren.gateway.data.SecureGatewayStore
import cn.telroren.gateway.domain.GatewayIdentity
import cn.telroren.gateway.domain.PollNextJobUseCase
import cn.telroren.gateway.service.GatewayService
import cn.telroren.gateway.sms.SmsSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use shadows whatever SmsManager.getDefault returns at that moment.
     */
    private val sms get() = shadowOf(SmsManager.getDefault())
    private var service: ServiceController<GatewayService>? = null

    @Before
    fun setUp() {
        TestHost.setUp()
        sms.clearLastSentTextMessageParams()
        sms.clearLastSentMultipartTextMessageParams()
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun enrolWithPermission(name: String) = TestHost.enrol(app, name)
        .also { shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS) }

    private fun startService() = Robolectric.buildService(GatewayService::class.java).create().also { service = it }

    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(2307)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * An empty string means the tracker has recorded no terminal result for the job yet.
     */
    private fun tracker(jobId: String) = app.getSharedPreferences("sms_result_tracker", 0).getString("$jobId:terminal", "")

    private fun deliver(pending: PendingIntent, resultCode: Int) {
        // An ordered broadcast lets the receiver see the given result code, and idling the main
        // looper runs the receiver before this returns.
        app.sendOrderedBroadcast(shadowOf(pending).savedIntent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sendsAQueuedJobAfterAHeartbeat() {
        val identity = enrolWithPermission("发送的手机")
        TestHost.queueJob("宝宝满月快乐，请查收贺卡")
        startService()

        waitUntil { sms.lastSentTextMessageParams != null }
        assertEquals("13800138000", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("宝宝满月快乐，请查收贺卡", sms.lastSentTextMessageParams.text)
        // The device record's heartbeat must show the granted permission and the build's version
        // 1.0.8.
        val heartbeat = TestHost.devices().single { it.getString("id") == identity.deviceId }.getJSONObject("heartbeat")
        assertTrue(heartbeat.getBoolean("smsPermission"))
        assertEquals("1.0.8", heartbeat.getString("appVersion"))
        assertEquals("正在发送给 小满", notificationText())
        assertTrue(GatewayService.isMarkedRunning(app))
    }

    @Test
    fun expiredJobIsReportedFailedAndNotSent() {
        enrolWithPermission("过期的手机")
        // With an expiry long past, the job is failed with the over-validity reason and is never
        // handed to SmsManager.
        val id = TestHost.queueJob("过期的贺卡", expiresAt = "2020-01-01T00:00:00Z")
        startService()

        waitUntil { TestHost.job(id).getString("status") == "failed" }
        assertEquals("手机领取任务时已经超过有效期", TestHost.job(id).getString("error"))
        assertNull(sms.lastSentTextMessageParams)
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    fun sendErrorIsReportedFailed() {
        enrolWithPermission("出错的手机")
        // An empty phone number makes sending fail; the test needs only some error text and checks
        // that the notification repeats it.
        val id = TestHost.queueJob("没有号码的贺卡", phone = "")
        startService()

        waitUntil { TestHost.job(id).getString("status") == "failed" }
        val error = TestHost.job(id).getString("error")
        assertTrue(error.isNotBlank())
        waitUntil { notificationText() == "发送未完成：$error" }
    }

    @Test
    fun waitsForConfigurationThenBeatsWithoutPermission() {
        startService()
        waitUntil { notificationText() == "等待自动连接服务器" }
        // A poll that throws (here a mistyped preference) must not end the polls after it.
        val state = app.getSharedPreferences("gateway_service_state", 0)
        val stamp = state.getLong("last_running", 0L)
        app.getSharedPreferences("gateway_secure_state", 0).edit().putInt("server_url", 1).commit()
        // A change in last_running after the bad write shows that a later poll still ran.
        waitUntil { state.getLong("last_running", 0L) != stamp }
        Thread.sleep(200)

        // Without SEND_SMS the service reports that it is waiting for the permission, and its
        // heartbeat sends false.
        val identity = TestHost.enrol(app, "无权限的手机")
        waitUntil { notificationText() == "等待授予短信发送权限" }
        val heartbeat = TestHost.devices().single { it.getString("id") == identity.deviceId }.getJSONObject("heartbeat")
        assertFalse(heartbeat.getBoolean("smsPermission"))
    }

    @Test
    fun notificationStopActionStopsTheService() {
        val controller = startService()
        // The foreground notification has a single action. Replaying its saved intent as a start
        // command must stop the service and clear the running mark.
        val stop = shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent
        controller.withIntent(shadowOf(stop).savedIntent).startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        service = null
        assertFalse(GatewayService.isMarkedRunning(app))
    }

    @Test
    fun sentOnceEveryPartIsSentAndDeliveredOnTheLastPart() {
        enrolWithPermission("分段的手机")
        // Forty repetitions make the text long enough to need several SMS parts.
        val id = TestHost.queueJob("满月快乐".repeat(40))
        val job = PollNextJobUseCase(GatewayRuntime.repository(app)).invoke().getOrThrow()!!
        // Sends directly, without the service, so the test controls each part's callback.
        SmsSender.send(app, job)
        val params = sms.lastSentMultipartTextMessageParams
        assertEquals(params.parts.size, params.sentIntents.size)
        assertTrue(params.parts.size > 1)

        // Results for every part except the first leave no terminal state; the job becomes sent
        // only once the first part's result also arrives.
        params.sentIntents.drop(1).forEach { deliver(it, Activity.RESULT_OK) }
        assertEquals("", tracker(id))
        deliver(params.sentIntents[0], Activity.RESULT_OK)
        waitUntil { TestHost.job(id).getString("status") == "sent" }
        assertTrue(TestHost.job(id).getString("messageId").startsWith("android-"))

        // The first part's delivery only marks the job sent locally; it turns delivered on the
        // server only with the last part's delivery report.
        deliver(params.deliveryIntents[0], Activity.RESULT_OK)
        assertEquals("sent", tracker(id))
        deliver(params.deliveryIntents.last(), Activity.RESULT_OK)
        waitUntil { TestHost.job(id).getString("status") == "delivered" }
    }

    @Test
    fun firstFailedPartWinsOverLaterResults() {
        enrolWithPermission("失败的手机")
        val id = TestHost.queueJob("满月快乐".repeat(40))
        SmsSender.send(app, PollNextJobUseCase(GatewayRuntime.repository(app)).invoke().getOrThrow()!!)
        val params = sms.lastSentMultipartTextMessageParams

        // The first failure is final: later errors, successes and deliveries change neither the
        // failed state nor its error text.
        deliver(params.sentIntents[0], SmsManager.RESULT_ERROR_NO_SERVICE)
        waitUntil { TestHost.job(id).getString("status") == "failed" }
        assertEquals("当前没有运营商短信服务", TestHost.job(id).getString("error"))

        deliver(params.sentIntents[1], SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        params.sentIntents.forEach { deliver(it, Activity.RESULT_OK) }
        deliver(params.deliveryIntents.last(), Activity.RESULT_OK)
        assertEquals("failed", tracker(id))
        assertEquals("当前没有运营商短信服务", TestHost.job(id).getString("error"))
    }

    @Test
    fun bootStartsTheServiceOnlyWhenConfiguredAndPermitted() {
        // The boot broadcast is handled by idling the main looper. Three cases follow: permission
        // without a gateway, a gateway without permission, then both; only the last starts the
        // service.
        val boot = { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle() }
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        boot()
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        SecureGatewayStore(app).save(GatewayIdentity("https://studio.example", "token", "device-1", "手机"))
        boot()
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        boot()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
