package mn.lambda.paypro.sdk

/**
 * PayPRO төхөөрөмжийн мэдээлэл
 * */
class DeviceInfo(val serialNumber: String)
