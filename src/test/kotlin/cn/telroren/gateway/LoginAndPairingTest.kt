/*
 * Robolectric tests of MainActivity's first screen, of login with enrolment, of code pairing and
 * of how the store keeps data in its preference file. The top-level extensions read, type into and
 * click views by id, and ControlsAndStudioTest uses them too. Network outcomes are awaited by
 * polling status labels or the latest toast.
 */
package cn.telroren.gateway

import android.view.View
import android.widget.TextView
import cn.telroren.gateway.TestHost.waitUntil
import cn.telroren.gateway.data.SecureGatewayStore
import cn.telroren.gateway.domain.AppSession
import cn.telroren.gateway.domain.GatewayIdentity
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
import org.robolectric.shadows.ShadowToast

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

@RunWith(RobolectricTestRunner::class)
class LoginAndPairingTest {
    private lateinit var serverUrl: String
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        serverUrl = TestHost.setUp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun opensFromTheRealLayout() {
        // Expects the studio flavour at version 1.0.8 with an empty store, so every status shows
        // its not-yet state.
        assertEquals("版本 1.0.8（studio）", activity.text(R.id.editionLabel))
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, activity.text(R.id.serverUrl))
        assertTrue(activity.text(R.id.deviceName).isNotBlank())
        assertEquals("未登录", activity.text(R.id.accountStatus))
        assertEquals("未绑定网关", activity.text(R.id.pairingStatus))
        assertEquals("短信权限：未授予；电池优化：未忽略", activity.text(R.id.permissionStatus))
        assertEquals("网关服务：已停止", activity.text(R.id.serviceStatus))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.openStudioButton).visibility)
    }

    @Test
    fun loginEnrolsThisPhone() {
        activity.type(R.id.serverUrl, serverUrl)
        activity.type(R.id.loginUsername, TestHost.USER)
        activity.type(R.id.loginPassword, TestHost.PASSWORD)
        activity.type(R.id.deviceName, "登录的手机")
        activity.click(R.id.loginButton)

        waitUntil { activity.text(R.id.pairingStatus).startsWith("已绑定网关：登录的手机") }
        assertEquals("已登录：studio（$serverUrl）", activity.text(R.id.accountStatus))
        assertEquals("登录成功，本机已绑定为网关", ShadowToast.getTextOfLatestToast())
        // The server's device record is found by this install's id, and its owner is the user who
        // logged in.
        val device = TestHost.devices().single { it.getString("installId") == SecureGatewayStore(activity).installId() }
        assertEquals("登录的手机", device.getString("name"))
        assertEquals(TestHost.USER, device.getString("owner"))
    }

    @Test
    fun blankFieldOrWrongPasswordGivesAMessage() {
        activity.type(R.id.serverUrl, serverUrl)
        activity.type(R.id.loginUsername, TestHost.USER)
        // With no password yet, the blank check shows its toast before any request; the wrong
        // password then brings back the server's error text through inBackground.
        activity.click(R.id.loginButton)
        assertEquals("请填写服务器地址、账号、密码和设备名称", ShadowToast.getTextOfLatestToast())

        activity.type(R.id.loginPassword, "wrong")
        activity.click(R.id.loginButton)
        waitUntil { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertEquals("未登录", activity.text(R.id.accountStatus))
    }

    @Test
    fun pairsWithACodeOnce() {
        // The stub endpoint issues a fresh one-time code.
        val code = TestHost.stub("POST", "/stub/pairing-codes").getString("code")
        activity.type(R.id.serverUrl, serverUrl)
        activity.type(R.id.pairingCode, code)
        activity.type(R.id.deviceName, "配对的手机")
        activity.click(R.id.pairButton)
        waitUntil { activity.text(R.id.pairingStatus).startsWith("已绑定网关：配对的手机") }
        // A paired device has an empty owner, unlike a device enrolled after login.
        assertTrue(TestHost.devices().any { it.getString("name") == "配对的手机" && it.getString("owner") == "" })

        // The code is spent, so the server no longer knows it.
        activity.click(R.id.pairButton)
        waitUntil { ShadowToast.getTextOfLatestToast() == "配对码无效或已使用" }
    }

    @Test
    fun storeKeepsNoPlainTokenAndDropsATunnelHost() {
        val context = RuntimeEnvironment.getApplication()
        val store = SecureGatewayStore(context)
        store.saveAppSession(AppSession("https://studio.example/", "mama", "session-secret"))
        store.save(GatewayIdentity("https://studio.example", "gateway-secret", "device-9", "手机"))
        // Joins every stored value to check that neither token appears in plain text in the
        // preference file.
        val raw = context.getSharedPreferences("gateway_secure_state", 0).all.values.joinToString()
        assertFalse(raw.contains("session-secret") || raw.contains("gateway-secret"))
        // The trailing slash is dropped on save, so the session read back has the URL without it.
        assertEquals(AppSession("https://studio.example", "mama", "session-secret"), store.appSession())
        assertEquals("gateway-secret", store.identity()?.token)
        // A second store instance returns the same install id, so the id is kept rather than made
        // for each instance.
        assertEquals(store.installId(), SecureGatewayStore(context).installId())

        // A session on a tunnel host is not kept: appSession is null and the host name is absent
        // from the file.
        store.saveAppSession(AppSession("https://quick-fox.trycloudflare.com", "mama", "session-secret"))
        assertNull(store.appSession())
        assertFalse(context.getSharedPreferences("gateway_secure_state", 0).all.values.joinToString().contains("trycloudflare"))
    }
}
