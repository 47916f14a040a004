package mn.lambda.paypro.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import mn.lambda.paypro.sdk.payment.card.CardPaymentResult

/**
 * PayPRO үйлчилэгээтэй нэгдэх энтри класс.
 * @constructor [bank] - Банкны нэрийг дамжуулна. "xac" гэх мэт нэр. Үндсэн үйлчилгээний хувьд хоосон орхино.
 * */
class PayProApi(private val bank: String? = null) {
    /**
     * PayPRO-оос NFC картны мэдээлэл уншиж авна.
     * @param context - PayPro SDK-г ашиглаж буй Context.
     * @param timeout - Timeout утга.
     * @param callback - Хариу ирэхэд хандагдана. PayProResponse төрөл ирнэ. Success эсвэл Error байна.
     * */
    fun readCardUID(
        context: Context,
        timeout: Int,
        callback: (response: PayProResponse<NFCCard>) -> Unit
    ) {
        val client =
            PayProClient(context, timeout, "cardUID", null, NFCCard::class.java, callback)
        // Throws before binding if bank is not one of PayProClient.postfixes.
        client.execute(bank)
    }

    /**
     * PayPRO төхөөрөмжийн мэдээлэл авна.
     * @param context - PayPro SDK-г ашиглаж буй Context.
     * @param callback - Хариу ирэхэд хандагдана. PayProResponse төрөл ирнэ. Success эсвэл Error байна.
     * */
    fun getDeviceInfo(context: Context, callback: (response: PayProResponse<DeviceInfo>) -> Unit) {
        val client = PayProClient(context, 10, "deviceInfo", null,  DeviceInfo::class.java, callback)
        client.execute(bank)
    }

    /**
     * PayPRO руу хэвлэх өгөгдлийг дамжуулна.
     * @param context - PayPro SDK-г ашиглаж буй Context.
     * @param payload - Дамжуулах өгөгдөл.
     * @param callback - Хариу ирэхэд хандагдана. PayProResponse төрөл ирнэ. Success эсвэл Error байна.
     * */
    fun print(context: Context, payload: String, callback: (response: PayProResponse<Empty>) -> Unit) {
        val client = PayProClient(context, 10, "print", payload,  Empty::class.java, callback)
        client.execute(bank)
    }

    /**
     * PayPRO-д карт төлбөр эхлүүлэх.
     * @param fragment - PayPRO-г дуудаж байгаа Fragment.
     * @param amount - Төлбөрийн хэмжээ.
     * @param bundle - Нэмэлт утгууд.
     * @param callback - Гүйлгээ амжилттай бол CardPaymentResult төрлийн Success, үгүй бол Error ирнэ.
     * */
    fun cardPayment(
        fragment: Fragment,
        amount: Double,
        callback: (response: PayProResponse<CardPaymentResult>) -> Unit,
        bundle: Bundle? = null
    ) {
        // registerForActivityResult must be called before the fragment is created, so cardPayment
        // can only be used that early in the fragment's lifecycle.
        val mStartForCardPaymentResult = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            Log.d("PayPRO SDK", "result: " + result.resultCode)
            if (result.data != null) {
                // тухайн дуудсан аппликэйшны өгөгдөл ирнэ.
                val extras = result.data?.extras
                if (extras != null) {
                    // ирсэн параметрүүд юу байгааг нь хэвлэж үзнэ.
                    for (key in extras.keySet()) {
                        Log.d("PayPRO SDK", "$key: " + extras[key])
                    }

                    // getBoolean returns false when the key is missing, so a result without
                    // "succeed" goes to the Error branch.
                    val succeed =
                        extras.getBoolean("succeed")
                    Log.d("PayPRO SDK", "succeed: $succeed")
                    // The amount comes from the returned extras and defaults to 0.0 if absent. It
                    // is not the amount that was requested.
                    val amount = extras.getDouble("amount")
                    val traceno = extras.getString("traceno", "")
                    val batchno = extras.getString("batchno", "")
                    val maskedpan = extras.getString("maskedPAN", "")
                    val ref = extras.getString("systemRef", "")
                    val approveCode = extras.getString("approveCode", "")
                    val merchantId = extras.getString("merchantId", "")
                    val terminalId = extras.getString("terminalId", "")
                    if (succeed) {
                        // getString with a default never returns null here, so these !! never
                        // throw. A missing field becomes "".
                        val cardPaymentResult = CardPaymentResult(
                            merchantId!!,
                            terminalId!!,
                            amount,
                            traceno!!,
                            batchno!!,
                            maskedpan!!,
                            ref!!,
                            approveCode!!
                        )
                        callback(PayProResponse.Success(cardPaymentResult))
                    } else {
                        val message = extras.getString("message", "Гүйлгээ амжилтгүй")
                        callback(PayProResponse.Error(message))
                    }
                    return@registerForActivityResult
                }
            }
            // Reached when the result has no Intent or no extras, whatever the result code.
            callback(PayProResponse.Error("Системийн алдаа"))
        }
        // дамжуулах өгөгдөл
        val b = if (bundle == null) Bundle() else bundle
        b.putDouble("amount", amount)
        b.putInt("payment", 1)
        b.putBoolean("skipPrint", true)
        // Bank "xac" gives package "com.lambda.paypro.xac", and null gives "com.lambda.paypro".
        // This path does not check the bank against PayProClient.postfixes.
        val postfix = if (bank == null) "" else ".$bank"
        mStartForCardPaymentResult.launch(
            Intent("com.lambda.paypro.app.payment.purchase.open")
                .setPackage("com.lambda.paypro$postfix")
                .putExtras(b)
        )
    }
}
