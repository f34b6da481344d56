/*
 * After a boot broadcast, restarts the gateway service only when the repository reports it
 * configured and SEND_SMS is granted.
 */
package cn.telroren.gateway.service

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import cn.telroren.gateway.GatewayRuntime

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val state = GatewayRuntime.repository(context).connectionState()
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.SEND_SMS,
        ) == PackageManager.PERMISSION_GRANTED
        // runCatching swallows any exception from starting the service, so the receiver itself
        // never throws.
        if (state.configured && hasPermission) runCatching { GatewayService.start(context) }
    }
}
