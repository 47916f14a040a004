package mn.lambda.paypro.example

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lambda.paypro.PayProService
import com.lambda.paypro.PurchaseActivity
import com.lambda.paypro.Terminal
import mn.lambda.paypro.sdk.PayProApi
import mn.lambda.paypro.sdk.PayProResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example: a merchant's app that uses PayProApi for its four jobs, on the terminal-app
 * stand-in of stubs/, with Robolectric as the Android host. Input comes from system properties:
 * mvn -q test -Dtest=PayProExample -Dbank=xac -Damount=2500 -Dtext=Hello -Dcard=04A1B2C3 -Dserial=PP123
 */
@RunWith(RobolectricTestRunner::class)
class PayProExample {
    @Test
    fun run() {
        // Without a serial property the Terminal default stays; cardUid is always overwritten, and
        // a missing card property leaves it null, so readCardUID then reports an error.
        System.getProperty("serial")?.let { Terminal.serialNumber = it }
        Terminal.cardUid = System.getProperty("card")
        // Must precede building the activity, because the jobs start binding while the activity is
        // being created.
        Host.installTerminal(System.getProperty("bank"))
        // setup() drives onCreate, where the fragment attaches and every job is started before
        // this line returns.
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        // Returns null without idling when no purchase was started.
        Host.handOnPurchase(merchant)
    }
}

/** The merchant's app: an activity holding a fragment with no view. */
class MerchantActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // commitNow attaches the fragment at once, inside the activity's onCreate, so its onAttach
        // runs before the fragment reaches CREATED.
        supportFragmentManager.beginTransaction().add(MerchantFragment(), "merchant").commitNow()
    }
}

/** Starts the four jobs once attached: cardPayment must register before the fragment is created. */
class MerchantFragment : Fragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Bank null selects the plain package com.lambda.paypro, and "xac" selects
        // com.lambda.paypro.xac.
        val api = PayProApi(System.getProperty("bank"))
        // A throw from any call skips the jobs after it, but the jobs already started still
        // answer.
        try {
            api.getDeviceInfo(context) { show("getDeviceInfo", it) { "serialNumber=${it.serialNumber}" } }
            // The 30 is passed as the timeout; the tests see it echoed back as seconds in the
            // no-card message.
            api.readCardUID(context, 30) { show("readCardUID", it) { "uid=${it.uid} uidDec=${it.uidDec}" } }
            api.print(context, System.getProperty("text", "Thank you")) { show("print", it) { "printed" } }
            api.cardPayment(this, System.getProperty("amount", "1000").toDouble(), {
                show("cardPayment", it) {
                    "amount=${it.amount} traceNo=${it.traceNo} batchNo=${it.batchNo} maskedPan=${it.maskedPan} " +
                        "systemRef=${it.systemRef} approveCode=${it.approveCode} merchantId=${it.merchantId} " +
                        "terminalId=${it.terminalId}"
                }
            })
        } catch (e: Exception) {
            // Only the message is printed, so an exception whose message is null prints "Error:
            // null".
            println("Error: ${e.message}")
        }
    }

    /**
     * A Success prints the fields that the given lambda picks from its data, and an Error prints
     * its message.
     */
    private fun <T> show(job: String, response: PayProResponse<T>, fields: (T) -> String) = println(
        when (response) {
            is PayProResponse.Success -> "$job: ${fields(response.data)}"
            is PayProResponse.Error -> "$job error: ${response.message}"
        }
    )
}

/** The host's part: Robolectric is the device's Android, and the stand-in the terminal app on it. */
object Host {
    /** Installs the terminal app of [bank]: its [service], the stand-in's by default, answers the bind intent. */
    fun installTerminal(
        bank: String?,
        service: IBinder = Robolectric.buildService(PayProService::class.java).create().get().onBind(null)
    ) {
        // For example, bank "xac" gives "com.lambda.paypro.xac" and null gives
        // "com.lambda.paypro".
        val pkg = "com.lambda.paypro" + (bank?.let { ".$it" } ?: "")
        // The binder is registered for this exact action and package pair, so a bind aimed at
        // another bank's package finds no service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("android.intent.action.PAYPRO.SERVICE").setPackage(pkg),
            ComponentName(pkg, PayProService::class.java.name),
            service
        )
    }

    /** Hands the purchase that [merchant] launched to the stand-in's activity, and its result back. */
    fun handOnPurchase(merchant: Activity): Intent? {
        // Taking the recorded start consumes it, so a second call finds nothing until another
        // activity is started for result.
        val started = shadowOf(merchant).nextStartedActivityForResult ?: return null
        // The intent is copied so the purchase activity gets its own. setup() runs its onCreate,
        // which sets the result and finishes it.
        val purchase = shadowOf(Robolectric.buildActivity(PurchaseActivity::class.java, Intent(started.intent)).setup().get())
        // The started intent is passed back so that Robolectric can match it to the request code
        // the merchant used.
        shadowOf(merchant).receiveResult(started.intent, purchase.resultCode, purchase.resultIntent)
        // The result reaches the merchant's callback only when the main looper runs its queued
        // work.
        idle()
        return purchase.resultIntent
    }

    /**
     * Runs every task queued on the main looper, which is where the service answers and activity
     * results are delivered.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
