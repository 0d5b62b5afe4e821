/*
 * Shows a screen for one AI role with three actions: watch a reward ad to raise intimacy, open the
 * VIP page, or start a chat. newInstance stores the role id and name in the arguments, and
 * initData reads them back before any click can use them. On a reward, the ad callback asks
 * HomeViewModel to boost intimacy. The result is observed in initObserver, which then fires
 * onIntimacyBoostSuccess. Each step of the ad flow (click, show, reward, close without reward) is
 * logged through behaviorAdd, tagged with the role id and name.
 */
package com.prisavik.studio.ui.fragment.role

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.databinding.FragmentIntimacyBinding
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.home.HomeViewModel

class IntimacyFragment :
    BaseFragment<FragmentIntimacyBinding, HomeViewModel>() {

    private val TAG = "IntimacyFragment"

    private var aiId = ""
    private var aiName = ""
    /**
     * Resolved lazily from the app-wide App.adsViewModel, so every instance of this fragment
     * shares the same ads view model.
     */
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    /**
     * 亲密度提升成功回调
     */
    var onIntimacyBoostSuccess: (() -> Unit)? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentIntimacyBinding {
        return FragmentIntimacyBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // Every emission fires the callback whatever its value, and nothing happens while no
        // callback is set.
        viewModel.intimacyBoostByAdResult.observe(this) {
            Log.d(TAG, "intimacyBoostByAdResult: $it")
            onIntimacyBoostSuccess?.invoke()
        }
    }

    override fun initData() {
        super.initData()
        // Missing arguments fall back to empty strings, so later log labels and the chat extra
        // carry an empty id rather than null.
        aiId = arguments?.getString(ARG_AI_ID) ?: ""
        aiName = arguments?.getString(ARG_AI_NAME) ?: ""
        FontManager.applyFont(binding.lookAdsText, 2)
        FontManager.applyFont(binding.openVipText, 2)
        FontManager.applyFont(binding.chatText, 2)
    }

    override fun initClick() {
        super.initClick()
        binding.lookAds.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.value,
                "other", "userClick", "人物详情页",
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                "点击观看视频-${aiId}-${aiName}", "启动页", ""
            )
            // One sequence id is made per click and passed both to the ad delegate and to
            // intimacyBoostByAd, so the boost request is tied to the ad that earned it.
            val seqId = AdIdGenerator.generateIdForAdGroupId()
            // The host activity is cast to BaseActivity to borrow its loadingDialog, so this
            // fragment must be hosted by a BaseActivity or the click throws.
            AdShowManager.showRewardAd(
                requireActivity(),
                object : RewardAdStateDelegate(
                    adsViewModel,
                    AdTrigger.AI_ROLE_CENTER_UP_INTIMACY.value,
                    seqId,
                    false,
                    0,
                    (activity as BaseActivity<*, *>).loadingDialog,
                    {
                        // The success event is logged before the boost request is sent.
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_UP_INTIMACY_EVENT.value,
                            "other", "other", "人物详情页",
                            BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                            BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                            "亲密度解锁成功-${aiId}-${aiName}", "启动页", ""
                        )
                        viewModel.intimacyBoostByAd(aiId, seqId)
                    }
                ) {
                    // The base close handling runs first, and only after that is isRewardArrived
                    // checked.
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                        // When the ad closes before a reward arrived, a failure event is logged,
                        // so a user who skips the ad leaves a trace but triggers no boost.
                        if (!isRewardArrived) viewModel.behaviorAdd(
                            BehaviorTrigger.AI_UP_INTIMACY_EVENT.value,
                            "other", "other", "人物详情页",
                            BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                            BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                            "亲密度解锁失败-${aiId}-${aiName}", "启动页", ""
                        )
                    }
                },
                false
            )
            // This runs as soon as showRewardAd returns, not from any ad callback.
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.value,
                "other", "other", "人物详情页",
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                "提升亲密度广告展示-${aiId}-${aiName}", "启动页", ""
            )
        }

        binding.openVip.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.value,
                "other", "userClick", "人物详情页",
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                BehaviorTrigger.AI_UP_INTIMACY_EVENT.desc,
                "点击开通会员-${aiId}-${aiName}", "启动页", ""
            )
            val context: Context = requireActivity()
            // Starts the VIP page from the activity context, with no extras.
            context.startActivity(Intent(context, VipNewActivity::class.java))
        }

        binding.chat.setOnClickListener {
            val context: Context = requireActivity()
            context.startActivity(
                Intent(
                    context,
                    MainChatActivity::class.java
                ).putExtra("aiAdConfigId", aiId)
            )
        }
    }

    companion object {
        private const val ARG_AI_ID = "aiId"
        private const val ARG_AI_NAME = "aiName"

        /**
         * Builds the fragment with its arguments set. aiName defaults to an empty string when the
         * caller omits it.
         */
        fun newInstance(
            aiId: String,
            aiName: String = ""
        ): IntimacyFragment {
            val fragment = IntimacyFragment()
            val args = Bundle().apply {
                putString(ARG_AI_ID, aiId)
                putString(ARG_AI_NAME, aiName)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
