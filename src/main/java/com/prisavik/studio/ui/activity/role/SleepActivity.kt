/*
 * Lists the sleep items loaded by HaremViewModel and, on a tap, opens a tip dialog that unlocks
 * the item through reward ads, or directly for VIP users. The unlock result opens a SleepDialog
 * whose text can be read aloud: playVoice asks the view model for speech, and the chatTtsResult
 * observer plays the returned URL through one shared MediaPlayer. aiId carries the tapped item
 * from the click to the unlock result. currentPlayingMsgId lets a second tap stop playback. When
 * an API error has code 609, the activity opens the insufficient-amount dialog, then the purchase
 * dialog, then VipPayActivity, whose result comes back under request code 1001.
 */
package com.prisavik.studio.ui.activity.role

import android.content.Intent
import android.media.MediaPlayer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.harem.HaremSleepListData
import com.prisavik.studio.data.model.remote.harem.HaremSleepUnlockData
import com.prisavik.studio.databinding.ActivitySleepBinding
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.role.SleepAdapter
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.TipDialog2
import com.prisavik.studio.ui.dialog.harem.SleepDialog
import com.prisavik.studio.viewmodel.harem.HaremViewModel

class SleepActivity : BaseActivity<ActivitySleepBinding, HaremViewModel>() {

    private val TAG: String = "SleepActivity"
    private var sleepAdapter: SleepAdapter? = null

    /**
     * Empty until the first item click. It is read when the unlock result arrives, so a later
     * click before that result changes which id the SleepDialog gets.
     */
    private var aiId: String = ""
    /**
     * At most one player exists at a time; every new TTS result releases the previous one before
     * creating another.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Id of the message whose audio was last requested or is playing; playVoice compares it to
     * decide between stopping and starting, and completion or error clears it.
     */
    private var currentPlayingMsgId: String? = null
    /**
     * Kept in a field so showPurchaseCurrencyDialog can skip opening a second copy, and so a
     * successful payment in onActivityResult can close it.
     */
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null
    /**
     * Lazy, so App.adsViewModel is first read when an ad delegate is built rather than at
     * construction.
     */
    private val adsViewModel by lazy { App.adsViewModel }

    /**
     * Stops only a playing player, then resets and releases it. Nulling the field lets the
     * isPlaying check in playVoice and repeated calls (dialog close, then onDestroy) see that no
     * player exists.
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            if (isPlaying) stop()
            reset()
            release()
        }
        mediaPlayer = null
    }

    override fun getViewBinding(): ActivitySleepBinding =
        ActivitySleepBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<HaremViewModel> = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        // Each list result replaces the adapter data and redraws the whole list.
        viewModel.haremSleepListResult.observe(this) { data ->
            sleepAdapter?.setData(data)
            sleepAdapter?.notifyDataSetChanged()
        }
        // Uses the aiId field rather than anything in the result, so the dialog shows whichever
        // item was tapped last.
        viewModel.haremSleepUnlockResult.observe(this) { data ->
            showSleepDialog(data, aiId)
        }
        // Closes the loading dialog shown by playVoice and drops any earlier player, so a new
        // reading never overlaps an old one.
        viewModel.chatTtsResult.observe(this) { data ->
            loadingDialog.dismiss()
            // 停止当前播放（如果在播放）
            releaseMediaPlayer()
            // With an empty or null fileUrl no player is created, so nothing plays.
            if (!TextUtils.isEmpty(data.fileUrl)) {
                // Playback starts only from the prepared callback, because prepareAsync returns
                // before the data source is ready.
                mediaPlayer = MediaPlayer().apply {
                    setOnPreparedListener {
                        start()
                    }
                    setOnCompletionListener {
                        currentPlayingMsgId = null
                    }
                    // Returning false makes MediaPlayer also call the completion listener after an
                    // error.
                    setOnErrorListener { _, _, _ ->
                        currentPlayingMsgId = null
                        false
                    }
                    setDataSource(data.fileUrl)
                    prepareAsync() // 异步准备，避免ANR
                }
            }
        }
        // Every API error closes the loading dialog; only code 609 opens a further dialog, and any
        // other code is only logged.
        viewModel.apiException.observe(this) { data ->
            Log.d(TAG, "apiException: $data")
            dismissLoadingDialog()
            if (data.code == 609) {
                showInsufficientAmountDialog()
            }
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // The adapter must exist before initClick runs, since that method attaches its listener
        // through a safe call.
        sleepAdapter = SleepAdapter(this)
        binding.recyclerView.adapter = sleepAdapter
        binding.recyclerView.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // The fetch result arrives through haremSleepListResult, observed in initObserver.
        viewModel.haremSleepList()

        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SLEEP_EVENT.value,
            "other",
            "userInto",
            "哄睡页",
            BehaviorTrigger.AI_SLEEP_EVENT.desc,
            BehaviorTrigger.AI_SLEEP_EVENT.desc,
            "哄睡页展示",
            "启动页",
            ""
        )
        // Applies the font only to the title view.
        FontManager.applyFont(binding.title, 2)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener {
            finish()
        }

        // If sleepAdapter were still null here, the safe call would skip this and item taps would
        // do nothing.
        sleepAdapter?.setOnItemClickListener(object : SleepAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, data: HaremSleepListData) {
                aiId = "${data.aiId}"
                // 哄睡
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SLEEP_EVENT.value,
                    "other",
                    "userClick",
                    "哄睡页",
                    BehaviorTrigger.AI_SLEEP_EVENT.desc,
                    BehaviorTrigger.AI_SLEEP_EVENT.desc,
                    "点击哄睡图标-${data.aiId}-${data.aiName}",
                    "启动页",
                    ""
                )
                // Both values are passed as strings; the id string is turned back into a number
                // only when the unlock is requested.
                showSleepTipDialog("${data.aiId}", "${data.aiName}")
            }
        })
    }

    /**
     * tipDialog is declared nullable before it is assigned so the listener below, which is built
     * before show, can refer to it to count watched ads or to dismiss.
     */
    private fun showSleepTipDialog(targetAiId: String, targetAiName: String) {
        /**是否哄睡*/
        var tipDialog: TipDialog2? = null
        val unlockConfig = AppDataManager.getUnlockConfigByCode("HAREM_SLEEP")
        // Falls back to 1 when there is no HAREM_SLEEP config or it has no adCount; a config with
        // adCount 3 gives a dialog that needs three ads.
        val adCount = unlockConfig?.adCount ?: 1
        tipDialog = TipDialog2(
            this,
            "是否让她哄睡",
            "完成观看任务，即可开始哄睡",
            adCount
        )
        tipDialog.setTipListener(object : TipDialog2.TipListener {
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@SleepActivity,
                    nativeAdView!!,
                    object :
                        NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {
                    },
                    App.isVIP()
                )
            }

            override fun completeLookAds(groupId: String) {
                // A non-numeric id becomes 0; for example "12" sends 12, while "abc" sends 0
                // alongside the string "abc".
                viewModel.haremSleepUnlock("", targetAiId, targetAiId.toIntOrNull() ?: 0)
            }

            override fun lookAds(groupId: String) {
                val isVip = App.isVIP()
                // VIP users skip the ads: the unlock is requested at once and the dialog is
                // dismissed, so no reward ad is loaded.
                if (isVip) {
                    viewModel.haremSleepUnlock("", targetAiId, targetAiId.toIntOrNull() ?: 0)
                    tipDialog?.dismiss()
                    return
                }
                // The lambda passed to the delegate logs the unlock as a success and reports one
                // more watched ad to the dialog through lookAdsAdd.
                AdShowManager.showRewardAd(
                    this@SleepActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_SLEEP_UNLOCK.value,
                        groupId,
                        false,
                        0,
                        loadingDialog,
                        {
                            // 激励广告行为
                            viewModel.behaviorAdd(
                                BehaviorTrigger.AI_SLEEP_EVENT.value,
                                "other",
                                "other",
                                "哄睡页",
                                BehaviorTrigger.AI_SLEEP_EVENT.desc,
                                BehaviorTrigger.AI_SLEEP_EVENT.desc,
                                "哄睡解锁成功-$targetAiId-$targetAiName",
                                "启动页",
                                ""
                            )
                            tipDialog?.lookAdsAdd()
                        }
                    ) {
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                            // isRewardArrived comes from RewardAdStateDelegate. It is checked
                            // after super.onAdClose, so a close without a reward is logged as a
                            // failed unlock.
                            if (!isRewardArrived) {
                                viewModel.behaviorAdd(
                                    BehaviorTrigger.AI_SLEEP_EVENT.value,
                                    "other",
                                    "other",
                                    "哄睡页",
                                    BehaviorTrigger.AI_SLEEP_EVENT.desc,
                                    BehaviorTrigger.AI_SLEEP_EVENT.desc,
                                    "哄睡解锁失败-$targetAiId-$targetAiName",
                                    "启动页",
                                    ""
                                )
                            }
                        }
                    },
                    false
                )
            }

            override fun close() {
                // Closing the tip dialog shows an interstitial; App.isVIP() is passed on to
                // showIntersAd.
                AdShowManager.showIntersAd(
                    this@SleepActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                    ) {
                    },
                    App.isVIP()
                )
            }
        })
        // The display event is logged after show, with the same id and name that the dialog uses.
        tipDialog?.show()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SLEEP_EVENT.value,
            "other",
            "userInto",
            "哄睡页",
            BehaviorTrigger.AI_SLEEP_EVENT.desc,
            BehaviorTrigger.AI_SLEEP_EVENT.desc,
            "哄睡解锁弹窗展示-$targetAiId-$targetAiName",
            "启动页",
            ""
        )
    }

    private fun showSleepDialog(data: HaremSleepUnlockData, targetAiId: String) {
        val dialog = SleepDialog(this, data)
        dialog.setTipListener(object : SleepDialog.TipListener {
            override fun playVoice(content: String?) {
                LogUtil.d(TAG, "playVoice: $content")
                // The message id comes from the unlock data, so it is the same for every tap
                // within this dialog.
                val msgId = "${data.id}"
                // A tap on the message that is already playing stops it. Any other case, including
                // playback that has finished or failed, sends a new TTS request, and the
                // chatTtsResult observer plays the result.
                if (mediaPlayer != null && mediaPlayer!!.isPlaying && currentPlayingMsgId == msgId) {
                    releaseMediaPlayer()
                    currentPlayingMsgId = null
                } else {
                    currentPlayingMsgId = msgId
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_SLEEP_EVENT.value,
                        "other",
                        "userClick",
                        "哄睡页",
                        BehaviorTrigger.AI_SLEEP_EVENT.desc,
                        BehaviorTrigger.AI_SLEEP_EVENT.desc,
                        "哄睡点击朗读-$targetAiId-${data.aiName}",
                        "启动页",
                        ""
                    )
                    // The loading dialog stays up until chatTtsResult or apiException dismisses
                    // it.
                    loadingDialog.show()
                    viewModel.chatTts(targetAiId, content.toString(), msgId, "2")
                }
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@SleepActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                    ) {
                    },
                    App.isVIP()
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SLEEP_EVENT.value,
                    "other",
                    "userClose",
                    "哄睡页",
                    BehaviorTrigger.AI_SLEEP_EVENT.desc,
                    BehaviorTrigger.AI_SLEEP_EVENT.desc,
                    "哄睡文本关闭-$targetAiId-${data.aiName}",
                    "启动页",
                    ""
                )
                // Closing the text dialog stops its audio, so reading does not continue after the
                // dialog is gone.
                releaseMediaPlayer()
            }
        })
        dialog.show()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SLEEP_EVENT.value,
            "other",
            "userInto",
            "哄睡页",
            BehaviorTrigger.AI_SLEEP_EVENT.desc,
            BehaviorTrigger.AI_SLEEP_EVENT.desc,
            "哄睡文本弹窗展示-$targetAiId-${data.aiName}",
            "启动页",
            ""
        )
    }

    private fun showInsufficientAmountDialog() {
        val dialog = InsufficientAmountDialog(this)
        dialog.setTipListener(object : InsufficientAmountDialog.TipListener {
            override fun close() {
                AdShowManager.showIntersAd(
                    this@SleepActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                    ) {
                    },
                    App.isVIP()
                )
            }

            override fun button() {
                showPurchaseCurrencyDialog()
            }

            // The dialog has to pass a non-null container, since the !! throws on null.
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@SleepActivity,
                    nativeAdView!!,
                    object :
                        NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {
                    },
                    App.isVIP()
                )
            }
        })
        dialog.show()
    }

    private fun showPurchaseCurrencyDialog() {
        // Returns while a purchase dialog is already visible; a hidden or dismissed one is
        // replaced by a new instance.
        if (purchaseCurrencyDialog != null && purchaseCurrencyDialog!!.isShowing) {
            return
        }
        purchaseCurrencyDialog = PurchaseCurrencyDialog(this)
        purchaseCurrencyDialog?.setTipListener(object : PurchaseCurrencyDialog.TipListener {
            override fun selectPackage(dataBean: CurrencyPackageBean?) {

            }

            override fun clickPackage(dataBean: CurrencyPackageBean?) {
                // Builds the payment request from the tapped package; the title is the coin count
                // plus a currency label, for example coin 100 gives "100心动币", and a missing coin
                // gives "0心动币".
                val intent = Intent(this@SleepActivity, VipPayActivity::class.java).apply {
                    putExtra("priceId", "${dataBean?.id}")
                    putExtra("price", "${dataBean?.price}")
                    putExtra("title", "${dataBean?.coin ?: "0"}心动币")
                    putExtra("purchaseSource", "V5_COIN")
                }
                // Request code 1001 is the one onActivityResult checks for.
                startActivityForResult(intent, 1001)
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@SleepActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                    ) {
                    },
                    App.isVIP()
                )
            }
        })
        purchaseCurrencyDialog?.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 1001 shows the toast and closes the purchase
        // dialog; nulling the field makes the next call build a fresh one.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            ToastUtil.showMessage("心动币已到账，消耗心动币即可聊天、播放语音~")
            purchaseCurrencyDialog?.dismiss()
            purchaseCurrencyDialog = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player when the activity is destroyed, so audio does not outlive the screen.
        releaseMediaPlayer()
    }
}
