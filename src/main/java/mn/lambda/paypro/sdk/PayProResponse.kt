package mn.lambda.paypro.sdk

/**
 * PayPRO хариу утгыг төрөлжүүлэхэд зориулсан.
 * */
sealed class PayProResponse<T> {
    /**
     * Success always carries decoded data.
     */
    class Success<T>(val data: T) : PayProResponse<T>()
    /**
     * Error carries only a non-null message.
     */
    class Error<T>(val message: String) : PayProResponse<T>()
}
