/*
 * Turns the per-part sent and delivered broadcasts raised by SmsSender into job status updates.
 * Progress lives in a private preferences file, keyed by job id. It holds one flag per confirmed
 * part plus a terminal key with failed, sent or delivered. onReceive reads the extras, updates
 * that record and calls report. report hands the status to UpdateJobStatusUseCase on a new thread,
 * and goAsync keeps the broadcast open until that thread finishes.
 */
package cn.telroren.gateway.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import cn.telroren.gateway.GatewayRuntime
import cn.telroren.gateway.domain.GatewayJobStatus
import cn.telroren.gateway.domain.UpdateJobStatusUseCase

class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val jobId = intent.getStringExtra(EXTRA_JOB_ID).orEmpty()
        val kind = intent.getStringExtra(EXTRA_KIND).orEmpty()
        // Missing part and total extras default to part 0 of 1, so such a broadcast is handled
        // like a single-part message.
        val part = intent.getIntExtra(EXTRA_PART, 0)
        val total = intent.getIntExtra(EXTRA_TOTAL, 1)
        if (jobId.isBlank()) return

        val prefs = context.getSharedPreferences("sms_result_tracker", Context.MODE_PRIVATE)
        val terminalKey = "$jobId:terminal"
        when (kind) {
            "sent" -> {
                // A non-OK result on any part fails the whole job, and the terminal check stops a
                // second failing part from reporting FAILED again.
                if (resultCode != Activity.RESULT_OK) {
                    if (prefs.getString(terminalKey, "") != "failed") {
                        prefs.edit().putString(terminalKey, "failed").apply()
                        report(context, jobId, GatewayJobStatus.FAILED, error = errorMessage(resultCode))
                    }
                    return
                }

                // With total 3, SENT is reported only after the flags for parts 0, 1 and 2 are all
                // true, whatever order they arrive in.
                prefs.edit().putBoolean("$jobId:sent:$part", true).apply()
                // SENT is reported only once every part has been confirmed.
                val allSent = (0 until total).all { prefs.getBoolean("$jobId:sent:$it", false) }
                // A blank terminal key means neither failure nor SENT has been recorded, so a
                // repeated final confirmation does not report SENT twice.
                if (allSent && prefs.getString(terminalKey, "").isNullOrBlank()) {
                    prefs.edit().putString(terminalKey, "sent").apply()
                    report(context, jobId, GatewayJobStatus.SENT, "android-${System.currentTimeMillis()}")
                }
            }
            "delivered" -> {
                // Only the delivery report for the last part counts (part 2 when total is 3), and
                // it is ignored once the job has failed.
                if (part == total - 1 && resultCode == Activity.RESULT_OK && prefs.getString(terminalKey, "") != "failed") {
                    prefs.edit().putString(terminalKey, "delivered").apply()
                    report(
                        context,
                        jobId,
                        GatewayJobStatus.DELIVERED,
                        messageId = "android-${System.currentTimeMillis()}"
                    )
                }
            }
        }
    }

    private fun report(
        context: Context,
        jobId: String,
        status: GatewayJobStatus,
        messageId: String = "",
        error: String = ""
    ) {
        // goAsync lets the repository call outlive onReceive, and finish in the finally block
        // releases the broadcast even if the use case throws.
        val pendingResult = goAsync()
        Thread {
            try {
                UpdateJobStatusUseCase(GatewayRuntime.repository(context)).invoke(
                    jobId,
                    status,
                    messageId,
                    error
                )
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    /**
     * Maps known SmsManager send error codes to readable messages, and any other code is kept in
     * the text as its raw number.
     */
    private fun errorMessage(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "系统短信发送失败"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "当前没有运营商短信服务"
        SmsManager.RESULT_ERROR_NULL_PDU -> "运营商短信数据异常"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "手机飞行模式或基带未开启"
        else -> "短信发送失败，系统代码：$code"
    }

    companion object {
        const val EXTRA_JOB_ID = "job_id"
        const val EXTRA_KIND = "kind"
        const val EXTRA_PART = "part"
        const val EXTRA_TOTAL = "total"
    }
}
