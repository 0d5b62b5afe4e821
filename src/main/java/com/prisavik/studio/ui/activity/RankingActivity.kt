/*
 * Shows the user's intimacy ranking for one AI, chosen by aiAdConfigId, and lets the user rename
 * themselves, switch AI or watch reward ads to gain intimacy. initData requests the AI details and
 * the user profile; every AI details result stores aiDetailsData and then requests the ranking, so
 * ranking loads always come after the AI details and can read its gender. Ranking, profile, rename
 * and intimacy results come back through LiveData observers that redraw the header, the own-rank
 * badge and the top list. A successful intimacy add opens a reward dialog that offers another ad,
 * and that ad can add intimacy again. Each user action and dialog event is reported through
 * behaviorAdd with the same fixed page arguments.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.NicknameGenerator
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.ranking.RankingData
import com.prisavik.studio.databinding.ActivityRankingBinding
import com.prisavik.studio.ui.adapter.IntimacyRankingAdapter
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import com.prisavik.studio.ui.dialog.rank.RankSelectAIDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.home.IntimacyRankingViewModel

/**
 * 排行榜
 */

class RankingActivity :
    BaseActivity<ActivityRankingBinding, IntimacyRankingViewModel>() {

    private val TAG = "RankingActivity"
    /**
     * Current AI id. It is read from the intent in initData and replaced by the AI picker. It is
     * passed to every config and ranking request and to the repeat-reward intimacy add.
     */
    var aiAdConfigId: String = ""
    private var rankingAdapter: IntimacyRankingAdapter? = null
    /**
     * AI details from the latest getAiAdConfigResult; null until the first result arrives, so the
     * adapter falls back to gender 0 before then.
     */
    private var aiDetailsData: AIDetailsData? = null
    /**
     * App-wide ads view model, resolved on first use and handed to every ad delegate created here.
     */
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    override fun getViewBinding(): ActivityRankingBinding {
        return ActivityRankingBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<IntimacyRankingViewModel> {
        return IntimacyRankingViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()

        // myRankNo is compared as a string. "0" or empty shows the text 未上榜 at size 10. "1", "2"
        // and "3" show a medal image and hide the text. Any other value shows the number itself.
        // The size is reset to 15 first so a previous 10 does not carry over; for example, "7"
        // after an unranked result shows "7" at 15.
        viewModel.rankingResult.observe(this) {
            LogUtil.d(TAG, "contentAiAdConfigPageResult: $it")
            binding.tvRankingNumber.setTextSize(15f)
            if (it.myRankNo == "0" || TextUtils.isEmpty(it.myRankNo)) {
                binding.tvRankingNumber.setTextSize(10f)
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text = "未上榜"
            } else if (it.myRankNo == "1") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_jin)
            } else if (it.myRankNo == "2") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_yin)
            } else if (it.myRankNo == "3") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_tong)
            } else {
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text = it.myRankNo.toString()
            }
            // Both intimacy views show the same value from the ranking result.
            binding.intimacy.text = it.myIntimacyValue
            binding.intimacyValue.text = it.myIntimacyValue
            // The adapter gets the top list plus the AI gender, and is then fully redrawn with
            // notifyDataSetChanged.
            rankingAdapter?.setData(it.topList, aiDetailsData?.gender ?: 0)
            rankingAdapter?.notifyDataSetChanged()
        }

        // Each intimacyList result, triggered from the selectAi click, opens a new picker dialog.
        viewModel.intimacyListResult.observe(this) {
            LogUtil.d(TAG, "intimacyListResult: $it")
            showSelectAIDialog(it)
        }

        // Every config result also sets the avatar and name, then requests the ranking with the
        // stored GENDER (default 0). This means onResume, pull-to-refresh and the picker all end
        // in a ranking reload.
        viewModel.getAiAdConfigResult.observe(this) {
            LogUtil.d(TAG, "getAiAdConfigResult: $it")
            aiDetailsData = it
            //ai头像
            GlideUtil.loadImage(this@RankingActivity, it.avatar, binding.aiImg)
            //ai名称
            binding.aiName.text = it.aiName

            viewModel.ranking(aiAdConfigId,SpUtil.getInt(this,"GENDER",0))
        }

        viewModel.userInfoUpdateResult.observe(this) {
            LogUtil.d(TAG, "userInfoUpdateResult: $it")

            // Only a true result shows the toast and reloads the ranking; a false result changes
            // nothing on screen.
            if (it) {
                ToastUtil.showMessage("更改成功，请等待审核")
                viewModel.ranking(aiAdConfigId,
                    SpUtil.getInt(this, "GENDER", 0)
                )
            }
        }
        // The add result overwrites both intimacy texts with intimacyAfter without reloading the
        // ranking list, then opens the reward dialog showing intimacyAdd.
        viewModel.aiIntimacyAddResult.observe(this@RankingActivity) {
            binding.intimacy.text = it.intimacyAfter.toString()
            binding.intimacyValue.text = it.intimacyAfter.toString()

            //弹出增加亲密值弹窗
            showAginUnlockDialog(
                it.intimacyAdd.toString()
            )
        }
        // If the nickname is null or empty, a name generated from App.userInfo.id fills both name
        // views; otherwise the server nickname is used in both.
        viewModel.userInfoDetailResult.observe(this@RankingActivity) {
            if(TextUtils.isEmpty(it?.userNickname)){
                val name = NicknameGenerator.generate(App.userInfo.id)
                binding.name.text = name
                binding.nickName.text = name
            }else{
                binding.name.text =
                    it?.userNickname
                binding.nickName.text =
                    it?.userNickname
            }

            binding.userId.text = "用户ID：" + it.userId
        }

    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // The AI id comes from the aiAdConfigId intent extra.
        aiAdConfigId = intent.getStringExtra("aiAdConfigId").toString()


        // The item listener set in initClick goes through rankingAdapter?., so it only attaches
        // once the adapter exists.
        rankingAdapter = IntimacyRankingAdapter(this)
        binding.recyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = rankingAdapter


        GlideUtil.loadGif(this, R.drawable.ic_rank_climbing, binding.intimacyUp)

        setHeadImgByGender()

        // The config and profile requests start independently; the config result then triggers the
        // ranking request.
        viewModel.getAiAdConfig(aiAdConfigId)

        viewModel.userInfoDetail()
    }

    override fun initClick() {
        super.initClick()

        binding.back.setOnClickListener {
            finish()
        }
        binding.changeNickname.setOnClickListener {
            showChangeAppellationDialog()

            // Behavior events take: trigger value, "other", action type, page 排行榜, the trigger
            // desc twice, "", 启动页, "".
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_RANK_CHANGE_NAME_CLICK.value,
                "other",
                "userClick",
                "排行榜",
                BehaviorTrigger.AI_RANK_CHANGE_NAME_CLICK.desc,
                BehaviorTrigger.AI_RANK_CHANGE_NAME_CLICK.desc,
                "",
                "启动页",
                ""
            )
        }
        binding.intimacyUp.setOnClickListener {
            LogUtil.d("IntimacyRankingFragment", "intimacyUp---Click")

            // A new ad group id is made on each click. The lambda given to RewardAdStateDelegate
            // adds intimacy for aiDetailsData's id with type reward_video; the delegate decides
            // when that lambda runs.
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            //激励视频，完成后增加亲密值
            AdShowManager.showRewardAd(this,
                object : RewardAdStateDelegate(adsViewModel, AdTrigger.AI_RANK_INTIMACY_UP.value, adGroupId, false, 0, loadingDialog, {
                    viewModel.aiIntimacyAdd(aiDetailsData?.id.toString(), "reward_video")
                }) {
                    var isComplete: Boolean = false
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                    }
                    override fun onReward(
                        adEcpmInfo: AdEcpmInfo?,
                        transId: String?,
                        isRewardValid: Boolean,
                        rewardType: Int,
                        extraInfo: Bundle?
                    ) {
                        // The base delegate handles the reward before the local flag is set.
                        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                        //验证是否正常回调
                        if (isRewardValid) {
                            isComplete = true
                        }
                    }
                }, false)

            // The click event is sent right after the ad is requested, without waiting for the
            // ad's outcome.
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_RANK_RANKCLIMBING_BTN_CLICK.value,
                "other",
                "userClick",
                "排行榜",
                BehaviorTrigger.AI_RANK_RANKCLIMBING_BTN_CLICK.desc,
                BehaviorTrigger.AI_RANK_RANKCLIMBING_BTN_CLICK.desc,
                "",
                "启动页",
                ""
            )
        }
        binding.selectAi.setOnClickListener {
            // Asks for the AI list with an empty first argument and the stored gender; the result
            // opens the picker through intimacyListResult.
            viewModel.intimacyList(
                "",
                SpUtil.getInt(this@RankingActivity, "GENDER", 0)
            )
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_RANK_SELECT_PEOPLE_PULL_CLICK.value,
                "other",
                "userClick",
                "排行榜",
                BehaviorTrigger.AI_RANK_SELECT_PEOPLE_PULL_CLICK.desc,
                BehaviorTrigger.AI_RANK_SELECT_PEOPLE_PULL_CLICK.desc,
                "",
                "启动页",
                ""
            )
        }

        rankingAdapter?.setOnItemClickListener(object :
            IntimacyRankingAdapter.OnItemClickListener {
            override fun onItemClick(
                view: View?,
                position: Int,
                dataBean: RankingData?,
            ) {
            }

        })
        // Refresh reloads the AI details (and so the ranking) and the profile, and ends the
        // refresh animation at once rather than when the results arrive.
        binding.refreshLayout.setOnRefreshListener {
            viewModel.getAiAdConfig(aiAdConfigId)
            viewModel.userInfoDetail()
            it.finishRefresh()
        }

    }

    override fun onResume() {
        super.onResume()
        // Reloading the AI details on each resume refreshes the ranking whenever the user comes
        // back to this screen.
        viewModel.getAiAdConfig(aiAdConfigId)
    }

    /**
     * Sets the same default drawable on both head image views; no gender value is read here.
     */
    private fun setHeadImgByGender() {
        binding.mineHeadImg.setImageResource(R.drawable.ic_head_img)
        binding.img.setImageResource(R.drawable.ic_head_img)
    }

    // 修改昵称弹窗
    private fun showChangeAppellationDialog() {

        val dialog = ChangeAppellationDialog(this)
        dialog.setTipListener(object : ChangeAppellationDialog.TipListener {
            override fun close() {
                // Closing shows an interstitial, passing the VIP flag on to AdShowManager, and
                // then logs the close; this listener does not dismiss the dialog itself.
                AdShowManager.showIntersAd(this@RankingActivity, object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value, startTimer=true) {}, App.isVIP())

                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_CLOSE.value,
                    "other",
                    "userClose",
                    "排行榜",
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_CLOSE.desc,
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_CLOSE.desc,
                    "",
                    "启动页",
                    ""
                )
            }

            // The dialog is dismissed first, then the nickname update is sent; its outcome arrives
            // through userInfoUpdateResult.
            override fun sure(nicknameStr: String?) {
                dialog.dismiss()
                viewModel.userInfoUpdate(nicknameStr)


                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_SUBMIT.value,
                    "other",
                    "userClick",
                    "排行榜",
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_SUBMIT.desc,
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_SUBMIT.desc,
                    "",
                    "启动页",
                    ""
                )
            }

            // The dialog supplies the container for a native ad at its bottom.
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(this@RankingActivity, nativeAdView!!, object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {}, App.isVIP())
            }

        })
        // The show event is logged after the dialog is displayed.
        dialog.show()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_SHOW.value,
            "other",
            "userInto",
            "排行榜",
            BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_SHOW.desc,
            BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_SHOW.desc,
            "",
            "启动页",
            ""
        )
    }

    // 选择ai弹窗
    private fun showSelectAIDialog(aIListData: MutableList<AIDetailsData>) {

        // The picker is built from the list that intimacyListResult delivered.
        val dialog = RankSelectAIDialog(this, aIListData)
        dialog.setTipListener(object : RankSelectAIDialog.TipListener {

            override fun sure(aiId: String?) {
                // A null aiId sets the id to an empty string, and the next two calls then also
                // resolve to that empty string.
                aiAdConfigId = aiId ?: ""

                // Both the config and the ranking are requested here; the config result will
                // request the ranking a second time.
                viewModel.getAiAdConfig(aiId ?: aiAdConfigId)
                viewModel.ranking(aiId ?: aiAdConfigId,
                    SpUtil.getInt(this@RankingActivity, "GENDER", 0)
                )
                dialog.dismiss()
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RANK_SELECT_PEOPLE_CLICK.value,
                    "other",
                    "userClick",
                    "排行榜",
                    BehaviorTrigger.AI_RANK_SELECT_PEOPLE_CLICK.desc,
                    BehaviorTrigger.AI_RANK_SELECT_PEOPLE_CLICK.desc,
                    "",
                    "启动页",
                    ""
                )
            }
        })
        dialog.show()
    }

    // 奖励弹窗
    fun showAginUnlockDialog(num: String) {

        // One ad group id is made per dialog and shared by every lookAds tap in it.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()

        val dialog = AginUnlockDialog(this@RankingActivity, num)
        dialog.setTipListener(object : AginUnlockDialog.TipListener {
            override fun lookAds() {
                //激励视频
                AdShowManager.showRewardAd(this@RankingActivity,
                    object : RewardAdStateDelegate(adsViewModel, AdTrigger.AI_AGAIN_LOOK.value, adGroupId, false, 0, loadingDialog, { }) {
                        var isComplete: Boolean = false
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                            // Only a close that follows a valid reward adds intimacy. For example:
                            // valid reward, then close, then aiIntimacyAdd, then
                            // aiIntimacyAddResult, which opens this dialog again, so the cycle can
                            // repeat.
                            if (isComplete) {
                                this@RankingActivity.viewModel.aiIntimacyAdd(aiAdConfigId, "reward_video")
                            }
                        }
                        override fun onReward(
                            adEcpmInfo: AdEcpmInfo?,
                            transId: String?,
                            isRewardValid: Boolean,
                            rewardType: Int,
                            extraInfo: Bundle?
                        ) {
                            super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                            //验证是否正常回调
                            if (isRewardValid) {
                                // Marks the reward valid for the check in onAdClose.
                                isComplete = true
                            }
                        }
                    }, false)

                // Logged right after the ad request, whether or not the ad completes.
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.value,
                    "other",
                    "userClick",
                    "排行榜",
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.desc,
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.desc,
                    "",
                    "启动页",
                    ""
                )


            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                // Fills the dialog's container with a native ad, using a different trigger than
                // the rename dialog.
                AdShowManager.showNativeAd(this@RankingActivity, nativeAdView!!, object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIMER_DIALOG_NATIVE.value) {}, App.isVIP())
            }

            override fun close() {

                // Closing shows an interstitial and then logs the close, the same as the rename
                // dialog does.
                AdShowManager.showIntersAd(this@RankingActivity, object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value, startTimer=true) {}, App.isVIP())

                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_CLOSE.value,
                    "other",
                    "userClose",
                    "排行榜",
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_CLOSE.desc,
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_CLOSE.desc,
                    "",
                    "启动页",
                    ""
                )
            }
        })
        dialog.show()

        // The show event is logged once per dialog, after show().
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_SHOW.value,
            "other",
            "userInto",
            "排行榜",
            BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_SHOW.desc,
            BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_SHOW.desc,
            "",
            "启动页",
            ""
        )
    }

}
