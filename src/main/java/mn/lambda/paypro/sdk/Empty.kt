package mn.lambda.paypro.sdk

/**
 * PayPRO төхөөрөмжид хариу хүлээхгүй үйлдэл хийсэн үед. Хэвлэх гэх мэт.
 * */
class Empty
