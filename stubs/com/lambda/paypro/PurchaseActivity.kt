// Stand-in for the terminal app's purchase activity (action com.lambda.paypro.app.payment.purchase.open,
// see Terminal.kt): approves a positive amount with the stand-in's card and declines any other.
package com.lambda.paypro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlin.math.abs

class PurchaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val amount = intent.getDoubleExtra("amount", 0.0)
        val result = Intent()
        if (amount > 0) {
            val trace = "%06d".format(++Terminal.traceNo)
            val pan = Terminal.cardNumber
            result.putExtra("succeed", true)
                .putExtra("amount", amount)
                .putExtra("traceno", trace)
                .putExtra("batchno", "%06d".format(Terminal.batchNo))
                .putExtra("maskedPAN", pan.take(6) + "*".repeat(pan.length - 10) + pan.takeLast(4))
                .putExtra("systemRef", Terminal.terminalId + trace)
                .putExtra("approveCode", "%06d".format(abs("$pan$trace$amount".hashCode()) % 1000000))
                .putExtra("merchantId", Terminal.merchantId)
                .putExtra("terminalId", Terminal.terminalId)
        } else {
            result.putExtra("succeed", false).putExtra("message", "Amount must be positive: $amount")
        }
        setResult(RESULT_OK, result)
        finish()
    }
}
