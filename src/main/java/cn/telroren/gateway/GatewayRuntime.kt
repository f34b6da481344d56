package cn.telroren.gateway

import android.content.Context
import cn.telroren.gateway.data.HttpGatewayRepository
import cn.telroren.gateway.data.SecureGatewayStore
import cn.telroren.gateway.domain.GatewayRepository

/**
 * Hands out the app's repository; all of its state lives in the store, so each call may build one.
 */
object GatewayRuntime {
    fun repository(context: Context): GatewayRepository =
        HttpGatewayRepository(SecureGatewayStore(context.applicationContext))
}
