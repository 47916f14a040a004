/*
 * Binds to the PayPRO service, runs one named action with an optional payload and timeout, and
 * hands the outcome to the callback as Success or Error. execute chooses the service package from
 * the bank suffix and binds. onServiceConnected then calls run with mPaymentListener, whose
 * onResult unbinds and turns the JSON result string into responseClass. The bind refusal, remote
 * exception, dead binding and null binding paths also unbind and report Error. mService is set on
 * connect and cleared on disconnect.
 */
package mn.lambda.paypro.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.lambda.paypro.IPayProListener
import com.lambda.paypro.IPayProService
import java.lang.reflect.Type

/**
 * PayPRO сервистэй холбогдож өгөгдсөн үйлдлийг гүйцэтгэнэ.
 * */
class PayProClient<T>(
    private val context: Context,
    private val timeout: Int,
    private val action: String,
    private val payload: String?,
    private val responseClass: Type,
    private val callback: (response: PayProResponse<T>) -> Unit
) {
    /**
     * Allowed package suffixes: bank null gives "" and bank "xac" gives ".xac"; any other bank,
     * such as "abc" giving ".abc", is rejected below.
     */
    val postfixes = arrayOf("", ".xac")
    private var mService: IPayProService? = null
    fun execute(bank: String? = null) {
        val postfix = if (bank == null) "" else ".$bank"
        // The exception is thrown to the caller of execute before any binding, and the callback is
        // not invoked.
        if (postfixes.indexOf(postfix) == -1) {
            throw Exception("Invalid bank - [${bank}]")
        }
        val intent = Intent()
        intent.action = "android.intent.action.PAYPRO.SERVICE"
        intent.setPackage("com.lambda.paypro$postfix")
        // BIND_AUTO_CREATE lets the system create the service for this binding; the action itself
        // only starts later, in onServiceConnected.
        val bindResult = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        Log.d("PayPro-SDK", "bind service--------------$bindResult")
        if (!bindResult) {
            // The terminal app is missing or may not be bound: release the connection and report it.
            unbindPayProService()
            callback(PayProResponse.Error("Системийн алдаа"))
        }
    }

    private val mPaymentListener =
        object : IPayProListener.Stub() {
            override fun onResult(success: Boolean, message: String?, result: String?) {
                // The connection is released before the callback runs, on both the success and
                // failure paths.
                unbindPayProService()
                Log.d("PayPro-SDK", "onResult: $success, [$message], [$result]")
                if (success) {
                    // A reported success that carries no result string becomes an Error, using the
                    // service message or a default text.
                    result?.also {
                        try {
                            callback(
                                PayProResponse.Success(interceptResponse(it, responseClass))
                            )
                        } catch (ex: Exception) {
                            callback(
                                PayProResponse.Error(
                                    ex.message ?: "Хариу боловсруулахад алдаа гарлаа"
                                )
                            )
                        }
                    } ?: run {
                        callback(PayProResponse.Error(message ?: "Алдаа гарлаа"))
                    }
                } else {
                    callback(
                        PayProResponse.Error(message ?: "Алдаа гарлаа")
                    )
                }
            }
        }

    // Та энэ сэрвистэй холбогдсоныхоо дараа үйлчилгээгээ ашигладаг.
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IPayProService.Stub.asInterface(service)
            Log.d("PayPro-SDK", "On service connected...")
            try {
                // run returns nothing useful here; the outcome arrives later through
                // mPaymentListener.onResult.
                mService?.run(timeout, action, payload, mPaymentListener)
            } catch (e: RemoteException) {
                unbindPayProService()
                callback(
                    PayProResponse.Error(e.message ?: "Системийн алдаа")
                )
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d("PayPro-SDK", "on service disconnected")
            // Only the service reference is cleared; no callback is made and the connection stays
            // bound.
            mService = null
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            Log.d("PayPro-SDK", "on binding died, $name")
            unbindPayProService()
            // A dead binding ends the request with a generic system error after unbinding.
            callback(PayProResponse.Error("Системийн алдаа"))
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            Log.d("PayPro-SDK", "on null binding, $name")
            unbindPayProService()
            // The service returned no binder, so no action can run; unbind and report a generic
            // system error.
            callback(PayProResponse.Error("Системийн алдаа"))
        }
    }

    // Тухайн төрлөөр нь тайлна
    private fun interceptResponse(result: String, responseClass: Type): T {
        // Parses into a generic tree of maps, lists and numbers kept as written, re-serializes it,
        // then binds to responseClass. Malformed JSON throws here and becomes Error in onResult.
        val gsonConverter = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()
        // Example: {"uid":"04A1","uidDec":123} becomes a map whose 123 is a lazily parsed number,
        // so digits are kept exactly as sent.
        val obj = gsonConverter.fromJson(result, Any::class.java)
        val intercepted = gsonConverter.toJson(obj)
        // The re-serialized text is bound to responseClass, so the returned object's fields come
        // from the matching JSON keys.
        return gsonConverter.fromJson(intercepted, responseClass)
    }

    private fun unbindPayProService() {
        context.unbindService(mConnection)
    }
}
