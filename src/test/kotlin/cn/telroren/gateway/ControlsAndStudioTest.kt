/*
 * Robolectric tests of MainActivity's control buttons and of StudioActivity, driven through the
 * real layout and the TestHost server. Each test starts from TestHost.setUp and a fully created
 * MainActivity. Shadows capture permission requests, started activities, and started or stopped
 * services. The studio tests wait with waitUntil for the background launch call, then fetch the
 * loaded page.
 */
package cn.telroren.gateway

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import cn.telroren.gateway.TestHost.waitUntil
import cn.telroren.gateway.service.GatewayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ControlsAndStudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        TestHost.setUp()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun smsPermissionRequestedAndShown() {
        activity.click(R.id.grantSmsButton)
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Code 0 is PERMISSION_GRANTED, but render reads the shadow's grant, not this array.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.SEND_SMS), intArrayOf(0))
        assertTrue(activity.text(R.id.permissionStatus).startsWith("短信权限：已授予"))
    }

    @Test
    fun batteryAndAutoStartOpenThisAppsSettings() {
        activity.click(R.id.batteryButton)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)

        activity.click(R.id.autoStartButton)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // Uri.fromParts with a null fragment yields the same package: string as the parsed battery
        // URI.
        assertEquals("package:${app.packageName}", details.dataString)
    }

    @Test
    fun startAndStopTheService() {
        activity.click(R.id.startServiceButton)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The label reads running only after the service is created here and the pause-and-resume
        // cycle makes the activity re-render.
        val service = Robolectric.buildService(GatewayService::class.java).create()
        controller.pause().resume()
        assertEquals("网关服务：运行中", activity.text(R.id.serviceStatus))

        activity.click(R.id.stopServiceButton)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Stop re-renders at once, so the label already reads stopped without a resume.
        assertEquals("网关服务：已停止", activity.text(R.id.serviceStatus))
        service.destroy()
    }

    @Test
    fun resetKeepsTheLoginAndLogoutClearsBoth() {
        // Enrolment leaves both a login for user studio and a bound gateway, so the test can check
        // that reset clears only the gateway.
        TestHost.enrol(app, "重置的手机")
        controller.pause().resume()
        activity.click(R.id.resetButton)
        assertEquals("未绑定网关", activity.text(R.id.pairingStatus))
        assertEquals("已登录：studio（${TestHost.serverUrl}）", activity.text(R.id.accountStatus))

        // Enrols again so that logout has both a login and a gateway to clear; the test also
        // checks that logout stops the service.
        TestHost.enrol(app, "重置的手机")
        activity.click(R.id.logoutButton)
        assertEquals("未绑定网关", activity.text(R.id.pairingStatus))
        assertEquals("未登录", activity.text(R.id.accountStatus))
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun studioLoadsTheServersLaunchUrl() {
        TestHost.enrol(app, "工作台手机")
        activity.click(R.id.openStudioButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StudioActivity::class.java.name, intent.component?.className)

        val studio = Robolectric.buildActivity(StudioActivity::class.java, intent).setup().get()
        val webView = studio.findViewById<WebView>(R.id.webView)
        // The launch URL is loaded after a background call, so the test polls instead of asserting
        // at once.
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${TestHost.serverUrl}/studio?ticket="))
        assertEquals("已连接 ${TestHost.serverUrl}", studio.findViewById<TextView>(R.id.connectionLabel).text)
        // Fetching the URL directly shows that its ticket signs the page in as studio.
        val page = java.net.URL(shadowOf(webView).lastLoadedUrl).readText()
        assertTrue(page.contains("欢迎，studio"))

        // The shadow WebView has no history, so back finishes the activity.
        studio.findViewById<android.view.View>(R.id.backButton).performClick()
        assertTrue(studio.isFinishing)
    }

    @Test
    fun studioWithoutSessionSaysSo() {
        // No login is stored, so the repository's please-log-in message reaches the label and
        // nothing is loaded.
        val studio = Robolectric.buildActivity(StudioActivity::class.java, Intent(app, StudioActivity::class.java)).setup().get()
        val label = studio.findViewById<TextView>(R.id.connectionLabel)
        waitUntil { label.text == "请先登录" }
        assertEquals(null, shadowOf(studio.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
