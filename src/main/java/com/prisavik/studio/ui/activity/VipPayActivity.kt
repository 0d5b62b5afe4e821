/*
 * Runs a membership checkout screen. It loads the payment methods, creates an order for the chosen
 * one, and sends the returned payload to an Alipay, WeChat or Douyin app launch, an external
 * browser, or a QR code dialog. The ViewModel's LiveData results drive every step:
 * createOrderResult picks a pay way and a pay type, and the matching handler raises a flag
 * (isWechatPaying, isDouyinPaying, isH5PayLaunched or isQrPolling) that decides which later result
 * callback or resume check is acted on. Leaving the page first asks the server about a retention
 * offer, which may lead to retention and leave-confirm dialogs before the screen finishes. Success
 * reports tracking, shows a tip dialog and finishes with RESULT_OK, with an extra gift-chat jump
 * for the new-user gift source.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.alipay.sdk.app.PayTask
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.common.utils.getMainHandler
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.PaymentMethodV3Data
import com.prisavik.studio.data.model.remote.PaymentV3Data
import com.prisavik.studio.data.model.remote.member.V5CreateOrderData
import com.prisavik.studio.databinding.ActivityVipPayBinding
import com.prisavik.studio.manage.GiftPayResultHolder
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.ui.adapter.VipPayAdapter
import com.prisavik.studio.ui.dialog.ConfirmLeaveDialog
import com.prisavik.studio.ui.dialog.PayQrCodeDialog
import com.prisavik.studio.ui.dialog.RetentionDialog
import com.prisavik.studio.ui.dialog.TipDialog
import com.prisavik.studio.viewmodel.VipPayViewModel
import com.prisavik.studio.wxapi.DouyinPayResultHolder
import com.prisavik.studio.wxapi.NativePayLauncher
import com.prisavik.studio.wxapi.WechatPayResultHolder
import java.util.UUID

/**
 * initData reads the launch extras and starts the first requests, while initObserver wires every
 * LiveData result that moves the checkout forward.
 */
class VipPayActivity : BaseActivity<ActivityVipPayBinding, VipPayViewModel>() {

    private val TAG = "VipPayActivity"
    private var payAdapter: VipPayAdapter? = null
    /**
     * price, priceId, title and purchaseSource are raw intent extras. priceId is parsed to Long
     * only when an order is created or a retention check starts.
     */
    private var price: String? = null
    private var priceId: String? = null
    private var title: String? = null
    private var purchaseSource: String? = null
    /**
     * Makes the gift-chat jump in finish happen at most once, even when finish is called again
     * from a second dialog callback.
     */
    private var giftJumpHandled: Boolean = false
    private var jointTargetUserId: Long? = null
    /**
     * Index into listBean for the chosen method. It is set from the server's selected flags and
     * from list clicks, and read by doPay, the order observer and QR refresh.
     */
    private var position = 0
    private var listBean: List<PaymentMethodV3Data> = emptyList()
    /**
     * Blocks a second doPay while an order request is in flight. It is cleared by the order
     * observer, by either error observer or by doPay's catch block.
     */
    private var isPaying: Boolean = false
    /**
     * These two flags are raised only after a reported app launch, so result-holder values that
     * arrive when no payment is running are ignored.
     */
    private var isWechatPaying: Boolean = false
    private var isDouyinPaying: Boolean = false
    /**
     * Set just before the browser opens, so the next onResume queries the order once.
     */
    private var isH5PayLaunched: Boolean = false
    /**
     * Read by finish for the gift jump and by onDestroy to decide whether to post a failed gift
     * result.
     */
    private var paySuccessReported: Boolean = false
    /**
     * True while a back-press eligibility check is pending. During that time back presses are
     * ignored, and any error finishes the page instead of showing a toast.
     */
    private var isCheckingRetention: Boolean = false
    /**
     * Once the user chose to continue paying from a retention dialog, the instance is kept: it is
     * not closed on a later back press or in onDestroy.
     */
    private var retentionUsed: Boolean = false
    /**
     * The last created order after conversion. onResume uses its orderId to query an H5 payment.
     */
    private var bean: PaymentV3Data? = null
    /**
     * Written on the Alipay worker thread and read on the main thread by alipayResultRunnable.
     */
    var payInfo: MutableMap<String, String>? = null

    private var qrPayDialog: PayQrCodeDialog? = null
    /**
     * Order number the QR dialog queries. A refreshed code replaces it, and closeQrCodePay clears
     * it.
     */
    private var qrPayOrderId: String? = null
    private var isQrPolling = false
    /**
     * Tells a user-triggered query apart from automatic polling, so only manual checks get the
     * not-paid toast.
     */
    private var isManualQuery = false
    /**
     * Set by the dialog's refresh callback so the next order result updates the open dialog
     * instead of opening a new one.
     */
    private var isRefreshingQr = false
    /**
     * Retention offer id from the eligibility check. Later orders pass it as retentionInstanceId.
     */
    private var currentRetentionInstanceId: Long? = null
    private var retentionDialog: RetentionDialog? = null
    private var confirmLeaveDialog: ConfirmLeaveDialog? = null

    companion object {
        const val REQUEST_CODE_PAY = 1001
        private const val PAY_TYPE_ALI = "ali"
        private const val PAY_TYPE_WECHAT = "wechat"
        private const val PAY_TYPE_DOUYIN = "douyin"
        private const val PAY_WAY_H5 = "h5"
        private const val PAY_WAY_NATIVE = "native"
        private const val PAY_WAY_QR = "qr"
        private const val PAY_SCENE_QRCODE = "qrcode"
    }

    /**
     * Runs on the main thread after payV2 returns; the memo text, when present, is shown before
     * the status toast.
     */
    private val alipayResultRunnable: Runnable = Runnable {
        val memo = payInfo?.get("memo")
        if (!memo.isNullOrEmpty()) {
            ToastUtil.showMessage(memo)
        }
        // Only "9000" counts as success and "6001" as a cancel. Any other status, including a null
        // map or a missing key, is treated as a failure and tracked as one.
        when (payInfo?.get("resultStatus")) {
            "9000" -> {
                reportPaySuccess()
                showDialog()
            }
            "6001" -> {
                ToastUtil.showMessage("支付已取消")
            }
            else -> {
                ToastUtil.showMessage("支付失败")
                PageEventTrack.track(TrackPage.VIP_PAGE, BehaviorTrigger.PAGE_EVENT_PAY_FAIL, "other")
            }
        }
    }

    override fun getViewBinding(): ActivityVipPayBinding {
        return ActivityVipPayBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<VipPayViewModel> {
        return VipPayViewModel::class.java
    }

    override fun initObserver() {
        // Any error releases the pay lock. If a back-press retention check was pending, the page
        // simply finishes without an offer.
        viewModel.errorState.observe(this) {
            dismissLoadingDialog()
            if (isPaying) {
                isPaying = false
            }
            if (isCheckingRetention) {
                isCheckingRetention = false
                finish()
                return@observe
            }
            if (!it.isNullOrEmpty()) {
                ToastUtil.showMessage(it)
            }
        }

        viewModel.paymentMethodResult.observe(this) {
            LogUtil.d(TAG, "paymentMethodResult: $it")
            // An empty or null list keeps the old listBean and position, so doPay still works with
            // whatever was loaded before.
            if (it.isNullOrEmpty()) {
                ToastUtil.showMessage("暂无可用支付方式")
                return@observe
            }
            PageEventTrack.track(TrackPage.VIP_PAGE, BehaviorTrigger.PAGE_EVENT_PAY_INVOKE, "other", "sku_id=${priceId ?: ""};price=${price ?: ""}")
            val methods = it.toMutableList()
            listBean = methods
            // The last entry flagged selected wins. For flags [false, true, true] position becomes
            // 2; with no flags it keeps its previous value, 0 on first load.
            for (i in methods.indices) {
                if (methods[i].selected) {
                    position = i
                }
            }
            // Makes sure the entry at position is highlighted even when the server flagged none.
            methods[position].selected = true
            payAdapter?.setData(methods)
            payAdapter?.notifyDataSetChanged()
            // A click clears every flag and marks only the clicked entry, so after any click
            // exactly one method is selected, and position follows it.
            payAdapter?.setOnItemClickListener(object : VipPayAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    this@VipPayActivity.position = position
                    for (bean in methods) {
                        bean.selected = false
                    }
                    methods[position].selected = true
                    payAdapter?.notifyDataSetChanged()
                }
            })
        }

        viewModel.createOrderResult.observe(this) { order ->
            LogUtil.d(TAG, "createOrderResult: businessType=${order.businessType}, orderNo=${order.orderNo}, paymentType=${order.paymentType}")
            val paymentData = toPaymentData(order)
            bean = paymentData
            // The selected method is only a fallback. Pay way and type come from the order first
            // and from this entry's payScene and payPlatform only when the order lacks them.
            val selectedMethod = listBean.getOrNull(position)
            val payWay = resolvePayWay(paymentData, selectedMethod)
            val payType = resolvePayType(paymentData, selectedMethod)
            LogUtil.d(TAG, "resolvedPayWay=$payWay, resolvedPayType=$payType (origin payWay=${paymentData.payWay}, payType=${paymentData.payType})")
            // methodName is only the label put into the behavior report below; each branch does
            // its own launching.
            val methodName = when (payWay) {
                PAY_WAY_QR -> {
                    val qrContent = paymentData.data
                    // An update in place needs a pending refresh, a showing dialog and a non-empty
                    // new code. Otherwise showQrCodePay builds a fresh dialog.
                    if (isRefreshingQr && qrPayDialog?.isShowing == true && !qrContent.isNullOrEmpty()) {
                        isRefreshingQr = false
                        // A refreshed order without an order number keeps querying the previous
                        // one.
                        qrPayOrderId = paymentData.orderId ?: qrPayOrderId
                        qrPayDialog?.refreshQrCode(qrContent)
                    } else {
                        isRefreshingQr = false
                        showQrCodePay(paymentData, payType)
                    }
                    "扫码支付"
                }
                PAY_WAY_H5 -> {
                    toWeb(paymentData)
                    "H5支付"
                }
                PAY_WAY_NATIVE -> {
                    handleNativePay(paymentData, payType)
                }
                else -> {
                    handleUnsupportedPay(paymentData)
                    "暂不支持的支付方式"
                }
            }
            reportBehavior("拉起支付-$methodName-$title$price")
            // The pay lock is released after dispatch whatever branch ran, so the button works
            // again even while an app or the browser is still open.
            if (isPaying) {
                isPaying = false
                dismissLoadingDialog()
            }
        }

        WechatPayResultHolder.result.observe(this) { errCode ->
            if (!isWechatPaying) {
                return@observe
            }
            // A null value is skipped without clearing the flag, so the next real code is still
            // handled.
            if (errCode == null) {
                return@observe
            }
            // The flag is cleared before handling, so one payment's code is acted on once.
            isWechatPaying = false
            LogUtil.d(TAG, "wechatPayResult: errCode=$errCode")
            // WeChat and Douyin share the same code mapping in handleThirdPartyResult.
            handleThirdPartyResult(errCode)
        }

        DouyinPayResultHolder.result.observe(this) { errCode ->
            if (!isDouyinPaying) {
                return@observe
            }
            if (errCode == null) {
                return@observe
            }
            isDouyinPaying = false
            LogUtil.d(TAG, "douyinPayResult: errCode=$errCode")
            handleThirdPartyResult(errCode)
        }

        // The string "false" means not paid; any other value is treated as paid.
        viewModel.queryPaymentResult.observe(this) {
            LogUtil.d(TAG, "queryPaymentResult: status=$it")
            if (it == "false") {
                // Automatic polling stays silent on "false". A manual check resets its flag and
                // shows a toast, and an H5 resume check (isQrPolling false) does nothing.
                if (isQrPolling && !isManualQuery) {
                    return@observe
                }
                isManualQuery = false
                if (isQrPolling) {
                    ToastUtil.showMessage("未检测到支付，请确认已完成支付后再点击")
                }
                return@observe
            }
            // While the QR dialog is open, success is shown inside it and the user leaves through
            // its onSuccessExit. Otherwise any dialog is released and the tip dialog finishes the
            // page.
            if (isQrPolling && qrPayDialog?.isShowing == true) {
                isQrPolling = false
                qrPayDialog?.showSuccess(qrPayOrderId ?: "", "${title ?: "VIP会员"} 已开通")
            } else {
                qrPayDialog?.release()
                qrPayDialog = null
                showDialog()
            }
            reportPaySuccess()
        }

        // Same unlocking and retention exit as errorState, but no message is shown.
        viewModel.apiException.observe(this) {
            Log.d(TAG, "apiException: $it")
            dismissLoadingDialog()
            if (isPaying) {
                isPaying = false
            }
            if (isCheckingRetention) {
                isCheckingRetention = false
                finish()
                return@observe
            }
        }

        // Referral config is requested only after user info arrives, and the result is stored
        // globally in AppDataManager.
        viewModel.userInfoResult.observe(this) {
            viewModel.referralConfig()
        }

        viewModel.referralConfigResult.observe(this) {
            AppDataManager.referralAppConfigData = it
        }

        viewModel.retentionEligibilityResult.observe(this) {
            isCheckingRetention = false
            dismissLoadingDialog()
            // Not eligible, or eligible without an instance id, means no offer is stored and the
            // page closes.
            if (!it.eligible || it.retentionInstanceId == null) {
                currentRetentionInstanceId = null
                finish()
                return@observe
            }
            currentRetentionInstanceId = it.retentionInstanceId
            showRetentionDialog()
        }

    }

    /**
     * 0 is success, -2 is a cancel with only a toast, and every other code is a tracked failure.
     */
    private fun handleThirdPartyResult(errCode: Int) {
        when (errCode) {
            0 -> {
                reportPaySuccess()
                showDialog()
            }
            -2 -> ToastUtil.showMessage("支付已取消")
            else -> {
                ToastUtil.showMessage("支付失败")
                PageEventTrack.track(TrackPage.VIP_PAGE, BehaviorTrigger.PAGE_EVENT_PAY_FAIL, "other")
            }
        }
    }

    /**
     * The order carries no separate pay way, so one is derived from paymentType. The raw
     * paymentType is also kept as payType for resolvePayType.
     */
    private fun toPaymentData(order: V5CreateOrderData): PaymentV3Data {
        return PaymentV3Data(
            payWay = resolvePayWayByPaymentType(order.paymentType),
            orderId = order.orderNo,
            data = order.paymentPayload,
            entranceCode = order.entranceCode,
            payType = order.paymentType
        )
    }

    private fun resolvePayWayByPaymentType(paymentType: String?): String? {
        // Matching is on the lowercased string and the order of checks matters. "WECHAT_H5" gives
        // h5, "alipay_qr" gives qr, "ALIPAY_APP" gives native, and "qr_app" gives qr because qr is
        // tested before app.
        val type = paymentType?.lowercase().orEmpty()
        if (type.isEmpty()) {
            return null
        }
        return when {
            type.contains("h5") -> PAY_WAY_H5
            type.contains("qr") -> PAY_WAY_QR
            type.contains("native") || type.contains("app") || type.contains("json") -> PAY_WAY_NATIVE
            else -> null
        }
    }

    /**
     * An order pay way is normalized case-insensitively, and "qrcode" is folded into qr. Any other
     * non-empty value passes through and ends in the unsupported branch.
     */
    private fun resolvePayWay(result: PaymentV3Data, selected: PaymentMethodV3Data?): String? {
        val raw = result.payWay
        if (!raw.isNullOrEmpty()) {
            return when {
                raw.equals(PAY_WAY_H5, ignoreCase = true) -> PAY_WAY_H5
                raw.equals(PAY_WAY_NATIVE, ignoreCase = true) -> PAY_WAY_NATIVE
                raw.equals(PAY_WAY_QR, ignoreCase = true) ||
                    raw.equals(PAY_SCENE_QRCODE, ignoreCase = true) -> PAY_WAY_QR
                else -> raw
            }
        }
        // Used only when the order gave no pay way. Here the payScene must match exactly, so "QR"
        // in upper case gives null and the unsupported branch.
        return when (selected?.payScene) {
            PAY_WAY_NATIVE -> PAY_WAY_NATIVE
            PAY_WAY_H5 -> PAY_WAY_H5
            PAY_WAY_QR, PAY_SCENE_QRCODE -> PAY_WAY_QR
            else -> null
        }
    }

    /**
     * An order payType wins after lowercasing; a type containing "ali", "wechat" or "douyin" maps to
     * that platform. For example, "WECHAT_APP" gives "wechat", while any other string passes
     * through and reaches handleNativePay's else branch. Without an order type, a null or unknown payPlatform defaults to wechat.
     */
    private fun resolvePayType(result: PaymentV3Data, selected: PaymentMethodV3Data?): String {
        val raw = result.payType
        if (!raw.isNullOrEmpty()) {
            val normalized = raw.lowercase()
            return when {
                normalized.contains(PAY_TYPE_ALI) -> PAY_TYPE_ALI
                normalized.contains(PAY_TYPE_WECHAT) -> PAY_TYPE_WECHAT
                normalized.contains(PAY_TYPE_DOUYIN) -> PAY_TYPE_DOUYIN
                else -> normalized
            }
        }
        return when (selected?.payPlatform) {
            "alipay" -> PAY_TYPE_ALI
            "douyin" -> PAY_TYPE_DOUYIN
            else -> PAY_TYPE_WECHAT
        }
    }

    /**
     * Returns the label for reporting. On a failed launch that label is still returned, and the
     * user sees the unavailable toast.
     */
    private fun handleNativePay(result: PaymentV3Data, resolvedPayType: String): String {
        return when (resolvedPayType) {
            PAY_TYPE_ALI -> {
                payWithAlipay(result.data)
                "支付宝支付"
            }
            PAY_TYPE_WECHAT -> {
                // Only a reported launch raises the flag that lets the WeChat observer act on the
                // next result code.
                val launched = NativePayLauncher.payWechat(this, result.data)
                if (launched) {
                    isWechatPaying = true
                    WechatPayResultHolder.reset()
                } else {
                    handleUnsupportedPay(result, "微信支付")
                }
                "微信支付"
            }
            PAY_TYPE_DOUYIN -> {
                // Same pattern as WeChat, but the result reaches DouyinPayResultHolder through
                // onActivityResult forwarding.
                val launched = NativePayLauncher.payDouyin(this, result.data)
                if (launched) {
                    isDouyinPaying = true
                    DouyinPayResultHolder.reset()
                } else {
                    handleUnsupportedPay(result, "抖音支付")
                }
                "抖音支付"
            }
            else -> {
                handleUnsupportedPay(result)
                "暂不支持的支付方式"
            }
        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a worker thread. The result map is
     * handed to the main thread through alipayResultRunnable. The second argument asks Alipay to show its own
     * loading view.
     */
    private fun payWithAlipay(orderInfo: String?) {
        val runnable = Runnable {
            // PayTask is built with the activity and used entirely on this worker thread.
            val alipay = PayTask(this)
            payInfo = alipay.payV2(orderInfo, true) as MutableMap<String, String>
            getMainHandler().postDelayed(alipayResultRunnable, 0)
        }
        Thread(runnable).start()
    }

    /**
     * methodName only changes the toast wording; the log always records the raw payWay and
     * payType.
     */
    private fun handleUnsupportedPay(
        result: PaymentV3Data,
        methodName: String = "该支付方式"
    ) {
        LogUtil.e(TAG, "unsupported pay: payWay=${result.payWay}, payType=${result.payType}")
        ToastUtil.showMessage("${methodName}暂不可用，请更换其他支付方式")
    }

    /**
     * The URL must survive sanitizing, be http or https, and have an activity that can open it.
     * Only then is isH5PayLaunched set, so the return to this screen triggers a query.
     */
    private fun toWeb(result: PaymentV3Data) {
        val sanitizedUrl = sanitizePayUrl(result.data)
        if (sanitizedUrl.isNullOrEmpty()) {
            LogUtil.e(TAG, "toWeb: empty url after sanitize, origin=${result.data}")
            ToastUtil.showMessage("支付链接异常，请重试")
            return
        }
        if (!URLUtil.isHttpUrl(sanitizedUrl) && !URLUtil.isHttpsUrl(sanitizedUrl)) {
            LogUtil.e(TAG, "toWeb: invalid url=$sanitizedUrl")
            ToastUtil.showMessage("支付链接异常，请重试")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sanitizedUrl))
            // A URL with no handling activity is reported as no browser, and no resume query is
            // armed.
            if (intent.resolveActivity(packageManager) == null) {
                LogUtil.e(TAG, "toWeb: no browser available")
                ToastUtil.showMessage("未找到可用的浏览器")
                return
            }
            isH5PayLaunched = true
            startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e(TAG, "toWeb error: ${e.message}")
            ToastUtil.showMessage("未找到可用的浏览器")
        }
    }

    private fun sanitizePayUrl(raw: String?): String? {
        if (raw.isNullOrEmpty()) {
            return null
        }
        var url = raw.trim()
        // Strip wrapping quotes/brackets until none remain
        while (true) {
            var trimmed = false
            if (url.isNotEmpty()) {
                val first = url.first()
                if (first == '"' || first == '\'' || first == '<' || first == '`') {
                    url = url.substring(1)
                    trimmed = true
                }
            }
            if (url.isNotEmpty()) {
                val last = url.last()
                if (last == '"' || last == '\'' || last == '>' || last == '`') {
                    url = url.substring(0, url.length - 1)
                    trimmed = true
                }
            }
            if (!trimmed) {
                break
            }
        }
        // Whitespace left inside removed wrappers is trimmed, and a string that was only wrappers
        // returns null.
        val cleaned = url.trim()
        return if (cleaned.isEmpty()) null else cleaned
    }

    /**
     * Both the QR payload and the order number are required. Manual and automatic checks query
     * qrPayOrderId, which follows a QR refresh, and fall back to this order even after bean changes.
     */
    private fun showQrCodePay(result: PaymentV3Data, payType: String) {
        val qrContent = result.data
        val orderNoFromResult = result.orderId
        if (qrContent.isNullOrEmpty() || orderNoFromResult.isNullOrEmpty()) {
            handleUnsupportedPay(result, "扫码支付")
            return
        }
        qrPayOrderId = orderNoFromResult
        isQrPolling = true
        // Any type other than ali or douyin is shown as wechat in the dialog.
        val channel = when (payType) {
            PAY_TYPE_ALI -> "alipay"
            PAY_TYPE_DOUYIN -> "douyin"
            else -> "wechat"
        }
        // onPaidVerify is the automatic check and leaves isManualQuery false, so its "false"
        // answers stay silent. onManualQuery sets the flag first, so a "false" answer shows the
        // toast.
        qrPayDialog = PayQrCodeDialog(
            context = this,
            qrContent = qrContent,
            paymentType = channel,
            priceText = price ?: "0",
            onPaidVerify = {
                viewModel.queryPaymentResult(qrPayOrderId ?: orderNoFromResult)
            },
            onManualQuery = {
                isManualQuery = true
                viewModel.queryPaymentResult(qrPayOrderId ?: orderNoFromResult)
            },
            onRefresh = {
                isRefreshingQr = true
                val selected = listBean.getOrNull(position)
                if (selected != null) {
                    // A refresh creates a new order with the same price, source and retention id,
                    // but only when the selected method has an entranceCode.
                    selected.entranceCode?.let {
                        viewModel.createOrder(
                            entranceCode = it,
                            priceId = priceId?.toLongOrNull() ?: 0L,
                            title = title ?: "AI 聊天会员",
                            purchaseSource = purchaseSource ?: "",
                            jointTargetUserId = jointTargetUserId,
                            retentionInstanceId = currentRetentionInstanceId
                        )
                    }
                }
            },
            onClose = {
                closeQrCodePay()
            },
            onSuccessExit = {
                setResult(RESULT_OK)
                finish()
            }
        )
        qrPayDialog?.show()
    }

    /**
     * Clears the polling state, so later query results take the non-QR path in the observer.
     */
    private fun closeQrCodePay() {
        isQrPolling = false
        isManualQuery = false
        qrPayDialog = null
        qrPayOrderId = null
    }

    override fun initData() {
        priceId = intent.getStringExtra("priceId")
        purchaseSource = intent.getStringExtra("purchaseSource")
        price = intent.getStringExtra("price")
        title = intent.getStringExtra("title")
        // A missing or non-numeric value becomes null and is passed to createOrder as such.
        jointTargetUserId = intent.getStringExtra("jointTargetUserId")?.toLongOrNull()
        LogUtil.d(TAG, "initData jointTargetUserId=$jointTargetUserId, priceId=$priceId, title=$title")
        binding.priceTv.text = price
        binding.titleTv.text = title
        payAdapter = VipPayAdapter(this)
        binding.payListRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.payListRv.adapter = payAdapter

        binding.back.setOnClickListener {
            handleBackAction()
        }
        binding.payBtn.setOnClickListener {
            doPay(currentRetentionInstanceId)
        }
        // These two requests start the chains handled in initObserver: payment methods, then user
        // info followed by referral config.
        viewModel.getPaymentMethod()
        viewModel.findUserInfo()
    }

    /**
     * Runs a single query after returning from the browser. Its result goes through
     * queryPaymentResult with isQrPolling false, so "false" is silent and any other value shows
     * the success dialog.
     */
    override fun onResume() {
        super.onResume()
        if (isH5PayLaunched) {
            isH5PayLaunched = false
            val orderNo = bean?.orderId
            if (!orderNo.isNullOrEmpty()) {
                viewModel.queryPaymentResult(orderNo)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the Douyin launcher can turn the activity result into a code for
        // DouyinPayResultHolder.
        NativePayLauncher.handleDouyinPayResult(requestCode, resultCode, data)
    }

    /**
     * Both the system back press and the back button go through handleBackAction, so neither
     * closes the page directly.
     */
    override fun onBackPressed() {
        handleBackAction()
    }

    /**
     * Ignored while a check is already pending. A priceId that is missing, non-numeric or not
     * positive finishes at once: "abc" gives 0 and the page closes.
     */
    private fun handleBackAction() {
        if (isCheckingRetention) {
            return
        }
        val selectedPriceId = priceId?.toLongOrNull() ?: 0L
        if (selectedPriceId <= 0L) {
            finish()
            return
        }
        // An offer shown earlier but not used is closed before a new check asks for another.
        releaseStaleRetentionInstance()
        isCheckingRetention = true
        showLoadingDialog()
        // Both ids are fresh UUIDs with the dashes removed, 32 hex characters each, so every back
        // press is a separate request.
        viewModel.checkRetentionEligibility(
            priceId = selectedPriceId,
            traceId = UUID.randomUUID().toString().replace("-", ""),
            idempotencyKey = UUID.randomUUID().toString().replace("-", "")
        )
    }

    /**
     * A used offer is kept because later orders still pass it; only an unused one is closed and
     * cleared.
     */
    private fun releaseStaleRetentionInstance() {
        if (retentionUsed) {
            return
        }
        val staleInstanceId = currentRetentionInstanceId ?: return
        currentRetentionInstanceId = null
        viewModel.closeRetention(staleInstanceId)
    }

    /**
     * Returns early while an order is in flight or the activity is going away, and asks for a
     * choice when position points outside listBean.
     */
    private fun doPay(retentionInstanceId: Long? = null) {
        try {
            if (isPaying || isFinishing || isDestroyed) {
                return
            }
            val selectedMethod = listBean.getOrNull(position)
            if (selectedMethod == null) {
                ToastUtil.showMessage("请选择支付方式")
                return
            }
            reportBehavior("收银台立即开通${selectedMethod.displayName()}")
            isPaying = true
            showLoadingDialog()
            // A missing entranceCode is sent as an empty string, and an invalid priceId as 0.
            viewModel.createOrder(
                entranceCode = selectedMethod.entranceCode ?: "",
                priceId = priceId?.toLongOrNull() ?: 0L,
                title = title ?: "AI 聊天会员",
                purchaseSource = purchaseSource ?: "",
                jointTargetUserId = jointTargetUserId,
                retentionInstanceId = retentionInstanceId
            )
        } catch (e: Exception) {
            // An exception thrown while starting the request releases the lock and the loading
            // dialog, so the button works again.
            isPaying = false
            dismissLoadingDialog()
            e.printStackTrace()
        }
    }

    /**
     * Only one retention dialog is shown at a time. Its original price is always passed empty.
     */
    private fun showRetentionDialog() {
        if (retentionDialog?.isShowing == true) {
            return
        }
        // Continuing marks the offer used before paying with it, so neither onDestroy nor a later
        // back press closes it.
        retentionDialog = RetentionDialog(
            context = this,
            productName = title ?: "",
            originalPrice = "",
            benefitsText = null,
            onContinuePay = {
                PageEventTrack.track(TrackPage.CHECKOUT, BehaviorTrigger.PAGE_EVENT_RETENTION_PAY, "userClick", extra = "action=继续支付")
                retentionUsed = true
                doPay(currentRetentionInstanceId)
            },
            onExit = {
                PageEventTrack.track(TrackPage.CHECKOUT, BehaviorTrigger.PAGE_EVENT_RETENTION_EXIT, "userClick", extra = "action=关闭")
                showConfirmLeaveDialog()
            }
        )
        // Dismissing by cancel is tracked and handled the same as the exit button: both lead to
        // the leave confirmation.
        retentionDialog?.setOnCancelListener {
            PageEventTrack.track(TrackPage.CHECKOUT, BehaviorTrigger.PAGE_EVENT_RETENTION_EXIT, "userClick", extra = "action=关闭")
            showConfirmLeaveDialog()
        }
        retentionDialog?.show()
    }

    /**
     * Leaving or cancelling closes the offer and finishes, while continuing pays with the offer
     * the same way the retention dialog does.
     */
    private fun showConfirmLeaveDialog() {
        if (confirmLeaveDialog?.isShowing == true) {
            return
        }
        confirmLeaveDialog = ConfirmLeaveDialog(
            this,
            null,
            onLeave = {
                PageEventTrack.track(TrackPage.CHECKOUT, BehaviorTrigger.PAGE_EVENT_RETENTION_EXIT, "userClick", extra = "action=取消")
                closeRetentionAndFinish()
            },
            onContinue = {
                PageEventTrack.track(TrackPage.CHECKOUT, BehaviorTrigger.PAGE_EVENT_RETENTION_PAY, "userClick", extra = "action=继续支付")
                retentionUsed = true
                doPay(currentRetentionInstanceId)
            }
        )
        confirmLeaveDialog?.setOnCancelListener {
            PageEventTrack.track(TrackPage.CHECKOUT, BehaviorTrigger.PAGE_EVENT_RETENTION_EXIT, "userClick", extra = "action=取消")
            closeRetentionAndFinish()
        }
        confirmLeaveDialog?.show()
    }

    /**
     * Closes the current offer on the server when there is one, then finishes the page.
     */
    private fun closeRetentionAndFinish() {
        val instanceId = currentRetentionInstanceId
        if (instanceId != null) {
            viewModel.closeRetention(instanceId)
        }
        finish()
    }

    /**
     * Only the giftNewUser source posts true to GiftPayResultHolder. Setting paySuccessReported
     * enables the gift jump in finish and stops onDestroy from posting false.
     */
    private fun reportPaySuccess() {
        if (purchaseSource == "giftNewUser") {
            GiftPayResultHolder.result.value = true
        }
        NewUserGiftManage.refreshReferralConfig()
        paySuccessReported = true
        reportBehavior("支付成功")
    }

    /**
     * Every event uses the fixed AI_VIP_EVENT fields, and only detail varies between calls.
     */
    private fun reportBehavior(detail: String) {
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_VIP_EVENT.value,
            "other",
            "other",
            "收银台",
            BehaviorTrigger.AI_VIP_EVENT.desc,
            BehaviorTrigger.AI_VIP_EVENT.desc,
            detail,
            "会员页",
            ""
        )
    }

    /**
     * Both tip buttons set RESULT_OK and finish, so the caller sees success whichever is tapped.
     */
    private fun showDialog() {
        PageEventTrack.track(TrackPage.VIP_PAGE, BehaviorTrigger.PAGE_EVENT_PAY_SUCCESS, "other")
        val dialog = TipDialog(this, "支付成功", "支付成功")
        dialog.setTipListener(object : TipDialog.TipListener {
            override fun close() {
                setResult(RESULT_OK)
                finish()
            }

            override fun sure() {
                setResult(RESULT_OK)
                finish()
            }
        })
        dialog.show()
    }

    /**
     * The gift chat opens before the activity finishes, only for the gift source after a reported
     * success, and only once.
     */
    override fun finish() {
        if (purchaseSource == "giftNewUser" && paySuccessReported && !giftJumpHandled) {
            giftJumpHandled = true
            NewUserGiftManage.goToNewUserGiftChat(this)
        }
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A gift purchase that never reported success posts false so whoever watches the holder
        // learns the outcome.
        if (purchaseSource == "giftNewUser" && !paySuccessReported) {
            GiftPayResultHolder.result.value = false
        }
        val instanceId = currentRetentionInstanceId
        // An offer that was shown but not used is closed as the page goes away.
        if (!retentionUsed && instanceId != null) {
            viewModel.closeRetention(instanceId)
        }
        // Removes a pending Alipay result so it is not handled after destruction.
        getMainHandler().removeCallbacks(alipayResultRunnable)
        qrPayDialog?.release()
        qrPayDialog = null
        retentionDialog = null
        confirmLeaveDialog = null
    }
}
