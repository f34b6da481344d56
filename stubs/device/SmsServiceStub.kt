/*
 * Stand-in for the phone's SMS service ("isms"), which Robolectric's device lacks: a phone with one
 * SIM whose subscription takes SMS, plain text only. SmsManager asks it which subscription to use
 * before dividing a message; sending itself is recorded by Robolectric's SmsManager. The tests
 * install it, as the device would have it.
 */
package cn.telroren.gateway.stub

import android.os.Binder
import android.os.IBinder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

object SmsServiceStub {
    private const val SIM_SUBSCRIPTION = 1

    fun install() {
        val binder = Binder()
        val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> if (method.name == "getPreferredSmsSubscription") SIM_SUBSCRIPTION else 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, service)
        ShadowServiceManager.setServiceAvailability("isms", true)
    }
}
