package mn.lambda.paypro.sdk.payment.card

/**
 * PayPRO-оор амжилттай хийгдсэн карт төлбөрийн мэдээлэл.
 * maskedPan нь картын далдалсан дугаар, systemRef нь системийн лавлах дугаар.
 * */
class CardPaymentResult(
    val merchantId: String,
    val terminalId: String,
    val amount: Double,
    val traceNo: String,
    val batchNo: String,
    val maskedPan: String,
    val systemRef: String,
    val approveCode: String
)
