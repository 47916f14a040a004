package com.lambda.paypro;

/** Receives the terminal app's answer to IPayProService.run. */
interface IPayProListener {
    void onResult(boolean success, String message, String result);
}
