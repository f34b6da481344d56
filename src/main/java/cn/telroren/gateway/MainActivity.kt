/*
 * Drives the gateway phone's setup screen. It fills the form from the stored connection state and
 * turns button taps into several actions: login followed by enrolment, code pairing, permission
 * and settings requests, and starting, stopping, resetting or logging out of the service. Both
 * network flows go through inBackground, which builds a repository, runs the work on a plain
 * thread, then returns to the UI thread to re-render and show a toast with the result or the error
 * message. render is the only method that writes the four status labels, and it runs after every
 * action and on each resume.
 */
package cn.telroren.gateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.telroren.gateway.data.SecureGatewayStore
import cn.telroren.gateway.databinding.ActivityMainBinding
import cn.telroren.gateway.domain.AppLoginRequest
import cn.telroren.gateway.domain.EnrollGatewayUseCase
import cn.telroren.gateway.domain.EnrollmentRequest
import cn.telroren.gateway.domain.GatewayRepository
import cn.telroren.gateway.domain.PairGatewayUseCase
import cn.telroren.gateway.domain.PairingRequest
import cn.telroren.gateway.service.GatewayService

/**
 * The phone's control panel: login and enrolment or pairing, permissions, and the gateway service.
 * Network calls run on a background thread; their outcome comes back as a toast and fresh statuses.
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Used only for installId in the enrolment and pairing requests; every other read goes through
     * a freshly built repository.
     */
    private lateinit var store: SecureGatewayStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = SecureGatewayStore(this)

        // The form fields are filled only here, so a saved server URL or device name wins over the
        // build default or the manufacturer-and-model name, and render never overwrites what the
        // user types.
        val state = GatewayRuntime.repository(this).connectionState()
        binding.editionLabel.text = "版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.FLAVOR}）"
        binding.serverUrl.setText(state.serverUrl.ifBlank { BuildConfig.DEFAULT_SERVER_URL })
        binding.deviceName.setText(state.deviceName.ifBlank { "${Build.MANUFACTURER} ${Build.MODEL}" })
        // The studio button appears only in builds with INCLUDE_STUDIO set.
        binding.openStudioButton.visibility = if (BuildConfig.INCLUDE_STUDIO) View.VISIBLE else View.GONE

        binding.loginButton.setOnClickListener { login() }
        binding.pairButton.setOnClickListener { pair() }
        binding.grantSmsButton.setOnClickListener {
            // The answer arrives in onRequestPermissionsResult, which only re-renders; REQUEST_SMS
            // is never compared there.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQUEST_SMS)
        }
        // Opens the system prompt that exempts this package from battery optimisation; the outcome
        // shows up only when onResume re-renders.
        binding.batteryButton.setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
            )
        }
        // Opens this app's system details page for this package, built with Uri.fromParts so it
        // reads package:<name> like the battery intent.
        binding.autoStartButton.setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
            )
        }
        binding.startServiceButton.setOnClickListener {
            GatewayService.start(this)
            render()
        }
        binding.stopServiceButton.setOnClickListener {
            GatewayService.stop(this)
            render()
        }
        // Reset stops the service before dropping the pairing and keeps the app login, so a later
        // enrolment needs no new login; logout also stops the service but clears the session too.
        binding.resetButton.setOnClickListener {
            GatewayService.stop(this)
            GatewayRuntime.repository(this).clearPairing()
            render()
        }
        binding.logoutButton.setOnClickListener {
            GatewayService.stop(this)
            GatewayRuntime.repository(this).logoutApp()
            render()
        }
        binding.openStudioButton.setOnClickListener {
            startActivity(Intent(this, StudioActivity::class.java))
        }
    }

    /**
     * Re-rendering on resume picks up changes made in system screens, such as the battery
     * exemption or the permission grant.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * A grant and a denial are handled the same way, because render reads the permission afresh
     * rather than trusting grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        render()
    }

    private fun login() {
        val serverUrl = binding.serverUrl.text.toString().trim()
        val username = binding.loginUsername.text.toString().trim()
        // Unlike the other fields, the password is not trimmed, so any spaces in it are sent as
        // typed.
        val password = binding.loginPassword.text.toString()
        val deviceName = binding.deviceName.text.toString().trim()
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank() || deviceName.isBlank()) {
            toast("请填写服务器地址、账号、密码和设备名称")
            return
        }
        // Login and enrolment run one after the other on the same thread. getOrThrow turns a
        // failed Result into an exception, so a refused login stops before enrolment and its
        // message becomes the toast. The returned string is the success toast.
        inBackground { repository ->
            repository.appLogin(AppLoginRequest(serverUrl, username, password)).getOrThrow()
            EnrollGatewayUseCase(repository).invoke(
                EnrollmentRequest(
                    name = deviceName,
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    androidVersion = Build.VERSION.RELEASE,
                    appVersion = BuildConfig.VERSION_NAME,
                    appVariant = BuildConfig.FLAVOR,
                    installId = store.installId(),
                ),
            ).getOrThrow()
            "登录成功，本机已绑定为网关"
        }
    }

    /**
     * Pairing needs no login: the one-time code is the credential, and the server URL comes from
     * the form rather than from a session.
     */
    private fun pair() {
        val serverUrl = binding.serverUrl.text.toString().trim()
        val code = binding.pairingCode.text.toString().trim()
        val deviceName = binding.deviceName.text.toString().trim()
        if (serverUrl.isBlank() || code.isBlank() || deviceName.isBlank()) {
            toast("请填写服务器地址、配对码和设备名称")
            return
        }
        inBackground { repository ->
            PairGatewayUseCase(repository).invoke(
                PairingRequest(
                    serverUrl = serverUrl,
                    code = code,
                    name = deviceName,
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    androidVersion = Build.VERSION.RELEASE,
                    appVariant = BuildConfig.FLAVOR,
                    installId = store.installId(),
                ),
            ).getOrThrow()
            "配对成功"
        }
    }

    /**
     * The repository is built on the UI thread, and the work runs on a new thread. A thrown
     * exception's message, or the generic network-error text when it has none, replaces the
     * success string, so both outcomes reach the user as a toast after the re-render.
     */
    private fun inBackground(work: (GatewayRepository) -> String) {
        val repository = GatewayRuntime.repository(this)
        Thread {
            val message = runCatching { work(repository) }.getOrElse { it.message ?: "网络错误" }
            runOnUiThread {
                render()
                toast(message)
            }
        }.start()
    }

    /**
     * For example, a session for user studio on server S shows 已登录：studio（S）, and a stored gateway
     * shows its name followed by its id in brackets.
     */
    private fun render() {
        val state = GatewayRuntime.repository(this).connectionState()
        binding.accountStatus.text =
            if (state.authenticated) "已登录：${state.username}（${state.serverUrl}）" else "未登录"
        binding.pairingStatus.text =
            if (state.configured) "已绑定网关：${state.deviceName}（${state.deviceId}）" else "未绑定网关"
        val smsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        // True once the user has exempted this package from battery optimisation.
        val batteryExempt = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        binding.permissionStatus.text = (if (smsGranted) "短信权限：已授予" else "短信权限：未授予") +
            (if (batteryExempt) "；电池优化：已忽略" else "；电池优化：未忽略")
        binding.serviceStatus.text =
            if (GatewayService.isMarkedRunning(this)) "网关服务：运行中" else "网关服务：已停止"
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        // Request code for the SMS permission request; nothing reads it back.
        const val REQUEST_SMS = 1
    }
}
