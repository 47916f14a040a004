// Stand-in for the terminal app (package com.lambda.paypro, or com.lambda.paypro.xac for bank "xac"):
// a host program that drives the device's card reader, printer and card terminal, so it is not
// rebuilt. This plain stand-in answers the library's calls from the settings below; it is compiled
// with the example and the tests, never into the library.
package com.lambda.paypro

/** The stand-in terminal's settings, which the example and the tests set. */
object Terminal {
    /** The terminal's serial number. */
    var serialNumber = "PP00000001"

    /** UID, in hex, of the card held to the reader; null when no card is held. */
    var cardUid: String? = null

    /** Number of the card that pays in a card payment. */
    var cardNumber = "4000001234567899"
    var merchantId = "000000000000001"
    var terminalId = "00000001"
    var batchNo = 1

    /** Trace number of the last payment. */
    var traceNo = 0

    /** What the printer printed, in order. */
    val printed = mutableListOf<String>()
}
