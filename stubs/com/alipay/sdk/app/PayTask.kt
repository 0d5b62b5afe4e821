// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (no registry serves it). No payment
// can be made here: every payment comes back as cancelled by the user, so orders stay unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * Answers at once with the result map of a payment the user cancelled: resultStatus "6001",
     * an empty result and an empty memo. Never "9000" (paid). Callers run it off the main thread,
     * as the real call blocks.
     */
    fun payV2(orderInfo: String?, isShowPayLoading: Boolean): Map<String, String> {
        val answer = HashMap<String, String>()
        answer["resultStatus"] = RESULT_CANCELLED
        answer["result"] = ""
        answer["memo"] = ""
        return answer
    }

    private companion object {
        const val RESULT_CANCELLED = "6001"
    }
}
