package mn.lambda.paypro.sdk

import android.app.Activity
import android.content.Context
import android.content.ServiceConnection
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lambda.paypro.IPayProListener
import com.lambda.paypro.IPayProService
import com.lambda.paypro.Terminal
import mn.lambda.paypro.example.Host
import mn.lambda.paypro.sdk.payment.card.CardPaymentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayProApiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun terminal() {
        Terminal.cardUid = "04A1B2C3"
        Terminal.batchNo = 12
        // Cleared so that print sees only its own receipt in the list.
        Terminal.printed.clear()
    }

    /**
     * responses.single() throws if the callback ran zero times or more than once, so every use
     * also checks exactly-once delivery.
     */
    private fun <T> answer(bank: String? = null, job: (PayProApi, (PayProResponse<T>) -> Unit) -> Unit): PayProResponse<T> {
        Host.installTerminal(bank)
        val responses = mutableListOf<PayProResponse<T>>()
        job(PayProApi(bank)) { responses += it }
        // Answers arrive on the main looper, so the list stays empty until the looper is idled.
        Host.idle()
        return responses.single()
    }

    @Test
    fun readCardUID() {
        val card = (answer<NFCCard> { api, cb -> api.readCardUID(app, 5, cb) } as PayProResponse.Success).data
        // uidDec is the hex UID read as a number: 0x04A1B2C3 = 67108864 + 10551296 + 45568 + 195 =
        // 77705923.
        assertEquals("04A1B2C3 77705923", "${card.uid} ${card.uidDec}")
        Terminal.cardUid = "88A1B2C3D4E5F7"
        // Fourteen hex digits make a 56-bit value, past the Int range, so this checks that uidDec
        // is kept as a Long.
        assertEquals(0x88A1B2C3D4E5F7, (answer<NFCCard> { api, cb -> api.readCardUID(app, 5, cb) } as PayProResponse.Success).data.uidDec)
        Terminal.cardUid = null
        // With no card the terminal's failure message reaches the caller unchanged.
        val error = answer<NFCCard> { api, cb -> api.readCardUID(app, 5, cb) } as PayProResponse.Error
        assertEquals("No card held to the reader in 5 s", error.message)
    }

    @Test
    fun getDeviceInfoThroughEachBank() {
        Terminal.serialNumber = "PP42"
        // Each pass reinstalls the terminal under that bank's package, null meaning
        // com.lambda.paypro.
        for (bank in listOf(null, "xac")) {
            val info = answer<DeviceInfo>(bank) { api, cb -> api.getDeviceInfo(app, cb) } as PayProResponse.Success
            assertEquals("PP42", info.data.serialNumber)
        }
    }

    @Test
    fun print() {
        assertTrue(answer<Empty> { api, cb -> api.print(app, "Receipt 7", cb) } is PayProResponse.Success)
        assertEquals(listOf("Receipt 7"), Terminal.printed)
    }

    @Test
    fun otherBankThrowsBeforeBinding() {
        // The unknown bank is rejected synchronously by a throw, not through the callback.
        val e = assertThrows(Exception::class.java) { PayProApi("abc").print(app, "x") {} }
        assertEquals("Invalid bank - [abc]", e.message)
        // The rejection comes before any bindService call, so no connection is recorded.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun clientTurnsBadAnswersIntoErrorsAfterUnbinding() {
        val errors = mutableListOf<String>()
        // null gives no result text at all, and "[1, 2]" is JSON but an array where the client
        // wants an object.
        for (result in listOf(null, "[1, 2]")) {
            val service = object : IPayProService.Stub() {
                // The success flag is true in both cases, so the errors come from reading the
                // result, not from the flag.
                override fun run(timeout: Int, action: String?, payload: String?, listener: IPayProListener) =
                    listener.onResult(true, "no result", result)
            }
            Host.installTerminal(null, service)
            PayProApi().getDeviceInfo(app) {
                // The count of bound connections at callback time shows whether the client unbound
                // before it reported.
                errors += "${shadowOf(app).boundServiceConnections.size} ${(it as PayProResponse.Error).message}"
            }
            Host.idle()
        }
        // With no result text, the listener's message becomes the error message.
        assertEquals("0 no result", errors[0])
        // The Gson parse failure is reported as the exception's toString, class name included.
        assertTrue(errors[1], errors[1].startsWith("0 java.lang.IllegalStateException: Expected BEGIN_OBJECT"))
    }

    @Test
    fun clientReportsATerminalItCannotReachAfterUnbinding() {
        val errors = mutableListOf<String>()
        val report: (PayProResponse<Empty>) -> Unit = {
            errors += "${shadowOf(app).boundServiceConnections.size} ${(it as PayProResponse.Error).message}"
        }
        // This binder never calls the listener, so only the connection's end can produce a
        // response.
        Host.installTerminal(null, object : IPayProService.Stub() {
            override fun run(timeout: Int, action: String?, payload: String?, listener: IPayProListener) {}
        })
        // Each end is triggered on the single live connection after idling, once the bind has
        // completed.
        for (end in listOf<(ServiceConnection) -> Unit>({ it.onNullBinding(null) }, { it.onBindingDied(null) })) {
            PayProApi().print(app, "x", report)
            Host.idle()
            end(shadowOf(app).boundServiceConnections.single())
        }
        // Third case: bindService itself fails for the action.
        shadowOf(app).declareActionUnbindable("android.intent.action.PAYPRO.SERVICE")
        PayProApi().print(app, "x", report)
        // All three ends give the same generic message, each after the connection was dropped.
        assertEquals(List(3) { "0 Системийн алдаа" }, errors)
        // Three unbinds mean the client unbinds even when bindService fails.
        assertEquals(3, shadowOf(app).unboundServiceConnections.size)
    }

    class PayFragment(private val api: PayProApi, private val amount: Double, private val bundle: Bundle?) : Fragment() {
        val responses = mutableListOf<PayProResponse<CardPaymentResult>>()

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // The bundle's entries travel as extras of the purchase intent, as
            // cardPaymentLaunchesPurchase shows with orderId.
            api.cardPayment(this, amount, { responses += it }, bundle)
        }
    }

    /**
     * The activity is already resumed when the fragment is added, and commitNow still runs
     * onAttach before the fragment's own creation.
     */
    private fun pay(amount: Double, api: PayProApi = PayProApi(), bundle: Bundle? = null): Pair<Activity, PayFragment> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = PayFragment(api, amount, bundle)
        activity.supportFragmentManager.beginTransaction().add(fragment, "pay").commitNow()
        return activity to fragment
    }

    @Test
    fun cardPaymentLaunchesPurchase() {
        val (activity, _) = pay(2500.0, PayProApi("xac"), Bundle().apply { putString("orderId", "A-7") })
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.lambda.paypro.app.payment.purchase.open com.lambda.paypro.xac", "${intent.action} ${intent.`package`}")
        assertEquals(2500.0, intent.getDoubleExtra("amount", 0.0), 0.0)
        // payment and skipPrint are fixed extras that the client always adds, whatever the caller
        // passes.
        assertEquals(1, intent.getIntExtra("payment", 0))
        assertTrue(intent.getBooleanExtra("skipPrint", false))
        assertEquals("A-7", intent.getStringExtra("orderId"))
    }

    @Test
    fun cardPayment() {
        val (activity, fragment) = pay(2500.0)
        val extras = Host.handOnPurchase(activity)!!.extras!!
        val result = (fragment.responses.single() as PayProResponse.Success).data
        assertEquals(2500.0, result.amount, 0.0)
        // The extras use the keys traceno, batchno and maskedPAN, while the result exposes them as
        // traceNo, batchNo and maskedPan; each must carry the same value.
        assertEquals(
            listOf("merchantId", "terminalId", "traceno", "batchno", "maskedPAN", "systemRef", "approveCode").map(extras::getString),
            result.run { listOf(merchantId, terminalId, traceNo, batchNo, maskedPan, systemRef, approveCode) }
        )
    }

    @Test
    fun cardPaymentDeclinedOrWithoutResult() {
        // An amount of 0.0 is declined by the terminal with succeed false and a message, which the
        // client passes on as the Error.
        val (declined, first) = pay(0.0)
        Host.handOnPurchase(declined)
        val (cancelled, second) = pay(100.0)
        // A cancelled result with no data intent yields the generic error, not a terminal message.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        Host.idle()
        val messages = (first.responses + second.responses).map { (it as PayProResponse.Error).message }
        assertEquals(listOf("Amount must be positive: 0.0", "Системийн алдаа"), messages)
    }
}
