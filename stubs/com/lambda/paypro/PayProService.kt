// Stand-in for the terminal app's service (see Terminal.kt): answers IPayProService.run from the
// stand-in's settings.
package com.lambda.paypro

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.gson.Gson

class PayProService : Service() {
    override fun onBind(intent: Intent?): IBinder = object : IPayProService.Stub() {
        override fun run(timeout: Int, action: String?, payload: String?, listener: IPayProListener) {
            val gson = Gson()
            when (action) {
                "deviceInfo" ->
                    listener.onResult(true, null, gson.toJson(mapOf("serialNumber" to Terminal.serialNumber)))
                "cardUID" -> {
                    val uid = Terminal.cardUid
                    if (uid == null) {
                        listener.onResult(false, "No card held to the reader in $timeout s", null)
                    } else {
                        listener.onResult(true, null, gson.toJson(mapOf("uid" to uid, "uidDec" to uid.toLong(16))))
                    }
                }
                "print" -> {
                    println("[printer] $payload")
                    Terminal.printed += payload.orEmpty()
                    listener.onResult(true, null, "{}")
                }
                else -> listener.onResult(false, "Unknown action: $action", null)
            }
        }
    }
}
