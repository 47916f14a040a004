package com.lambda.paypro;

import com.lambda.paypro.IPayProListener;

/** The terminal app's service, bound by action android.intent.action.PAYPRO.SERVICE. */
interface IPayProService {
    void run(int timeout, String action, String payload, IPayProListener listener);
}
