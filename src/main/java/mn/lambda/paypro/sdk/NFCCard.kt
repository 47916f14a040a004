package mn.lambda.paypro.sdk

/**
 * PayPRO үйлчилгээнээс ирэх NFC картны мэдээлэл.
 * uidDec нь 10-тын тоон утга.
 * */
class NFCCard(val uid: String, val uidDec: Long)
