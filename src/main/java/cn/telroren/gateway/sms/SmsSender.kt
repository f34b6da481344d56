/*
 * Splits a job's text into SMS parts and sends them through the default SmsManager. Each part gets
 * a sent and a delivered PendingIntent aimed at SmsResultReceiver. Every intent carries the job
 * id, kind, part index and part count, which the receiver uses to decide when the whole job is
 * sent or delivered.
 */
package cn.telroren.gateway.sms

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import cn.telroren.gateway.domain.GatewayJob
import java.util.ArrayList

object SmsSender {
    fun send(context: Context, job: GatewayJob) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // error throws IllegalStateException, so the caller learns of the missing permission
            // before any message is attempted.
            error("没有短信发送权限")
        }

        val smsManager = SmsManager.getDefault()
        val parts = smsManager.divideMessage(job.content)
        if (parts.isEmpty()) error("短信内容为空")

        val sentIntents = ArrayList<PendingIntent>(parts.size)
        val deliveredIntents = ArrayList<PendingIntent>(parts.size)
        // Both lists hold one intent per part, in the same order as parts, because the multipart
        // send pairs them by index.
        parts.indices.forEach { index ->
            sentIntents += resultIntent(context, job.id, "sent", index, parts.size)
            deliveredIntents += resultIntent(context, job.id, "delivered", index, parts.size)
        }

        // A single part goes through sendTextMessage, and the same part 0 of 1 extras still let
        // the receiver complete the job.
        if (parts.size == 1) {
            smsManager.sendTextMessage(job.phone, null, parts[0], sentIntents[0], deliveredIntents[0])
        } else {
            smsManager.sendMultipartTextMessage(
                job.phone,
                null,
                parts,
                sentIntents,
                deliveredIntents
            )
        }
    }

    private fun resultIntent(
        context: Context,
        jobId: String,
        kind: String,
        part: Int,
        total: Int
    ): PendingIntent {
        val intent = Intent(context, SmsResultReceiver::class.java)
            .setAction("${context.packageName}.SMS_${kind.uppercase()}")
            .putExtra(SmsResultReceiver.EXTRA_JOB_ID, jobId)
            .putExtra(SmsResultReceiver.EXTRA_KIND, kind)
            .putExtra(SmsResultReceiver.EXTRA_PART, part)
            .putExtra(SmsResultReceiver.EXTRA_TOTAL, total)
        // All parts of one kind share the same action, so the request code built from job id, kind
        // and part keeps each part's PendingIntent separate instead of reusing one with the same
        // extras.
        return PendingIntent.getBroadcast(
            context,
            "$jobId:$kind:$part".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
