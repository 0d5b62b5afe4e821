/*
 * Shows a ranking of users by intimacy with one AI character, plus the viewer's own rank, intimacy
 * value and nickname. From this screen the user can switch AI, rename themselves, or watch reward
 * ads to raise intimacy. Work runs as requests to IntimacyRankingViewModel whose LiveData results
 * are handled in observers. The AI id comes from the companion aiId or MainActivity.aiId; AI
 * details are fetched for it, and only details matching the current id trigger the ranking request
 * that fills the header and list. Clicks and dialogs start further requests (nickname update,
 * intimacy grant, AI list) whose observers refresh the view, and most actions are also reported
 * through behaviorAdd.
 */
package com.prisavik.studio.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.NicknameGenerator
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.ranking.RankingData
import com.prisavik.studio.data.model.remote.user.RecordsData
import com.prisavik.studio.databinding.FragmentIntimacyRankingBinding
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.adapter.IntimacyRankingAdapter
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import com.prisavik.studio.ui.dialog.rank.RankSelectAIDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.home.IntimacyRankingViewModel

class IntimacyRankingFragment : BaseFragment<FragmentIntimacyRankingBinding, IntimacyRankingViewModel>() {
    /**
     * Details of the AI on screen, stored only by the config observer after its id check. Its
     * gender goes to the adapter and its id to the header reward ad's grant call. It is null until
     * the first matching response.
     */
    private var aiDetailsData: AIDetailsData?=null
    private var TAG = "IntimacyRankingFragment"
    /**
     * Resolved from App on first use, so this fragment shares the app-wide ads ViewModel rather
     * than owning one.
     */
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }
    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentIntimacyRankingBinding {
        return FragmentIntimacyRankingBinding.inflate(inflater, container, false)
    }
    override fun getViewModelClass(): Class<IntimacyRankingViewModel> {
        return IntimacyRankingViewModel::class.java
    }
    /**
     * Each observer is bound to the fragment's own lifecycle and turns one ViewModel result into
     * view updates or a follow-up request.
     */
    override fun initObserver() {
        super.initObserver()
        viewModel.rankingResult.observe(this) { data ->
            LogUtil.d(TAG,"contentAiAdConfigPageResult: "+data)
            // Reset to the normal size first because the same TextView is reused across results;
            // without it the 10f size set for an unranked result would stick after the user gains
            // a rank.
            binding.tvRankingNumber.setTextSize(15f)
            // myRankNo is a string: "0" or empty shows the unranked label in the smaller font, "1"
            // to "3" hide the number and show a medal image, and any other value, e.g. "12", is
            // shown as plain text.
            if (data.myRankNo == "0" || TextUtils.isEmpty(data.myRankNo)) {
                binding.tvRankingNumber.setTextSize(10f)
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text ="未上榜"
            } else if (data.myRankNo == "1") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_jin)
            } else if (data.myRankNo == "2"){
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_yin)
            }
            else if (data.myRankNo == "3"){
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_tong)
            }else {
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text =data.myRankNo.toString()
            }
            binding.intimacy.text = data.myIntimacyValue
            binding.intimacyValue.text = data.myIntimacyValue
            // The whole list is replaced and redrawn; gender falls back to 0 while no AI details
            // have arrived, and both calls are skipped if initData has not yet created the
            // adapter.
            rankingAdapter?.setData(data.topList,aiDetailsData?.gender?:0)
            rankingAdapter?.notifyDataSetChanged()
        }
        viewModel.intimacyListResult.observe(this) { data ->
            LogUtil.d(TAG,"intimacyListResult: "+data)
            showSelectAIDialog(data)
        }
        viewModel.getAiAdConfigResult.observe(this){
            LogUtil.d(TAG, "getAiAdConfigResult: $it")
            // Details for an AI other than the current one are ignored.
            if (it.id.toString() != (aiId ?: MainActivity.aiId)) return@observe
            // Example: the user picks AI "7", then a refresh stores the first featured id "3" in
            // aiId; a late response for "7" returns early above, so header and ranking stay on
            // "3".
            aiDetailsData = it
            GlideUtil.loadImage(mContext, it.avatar, binding.aiImg)
            binding.aiName.text = it.aiName
            // Chaining the ranking request to the details response keeps the list on the AI whose
            // name and avatar are shown; "GENDER" defaults to 0 and the !! throws if both aiId
            // sources are null.
            val aiId = aiId ?: MainActivity.aiId!!
            viewModel.ranking(aiId,
                SpUtil.getInt(mContext, "GENDER", 0))
        }
        viewModel.userInfoUpdateResult.observe(this){
            LogUtil.d(TAG,"userInfoUpdateResult: "+it)
            // Only an explicit true counts; on success the ranking is reloaded so the submitted
            // nickname can appear in it.
            if (it==true){
                ToastUtil.showMessage("更改成功，请等待审核")
                val aiId = aiId ?: MainActivity.aiId!!
                viewModel.ranking(aiId,
                    SpUtil.getInt(mContext, "GENDER", 0))
            }
        }
        // Handles grants from both reward ads: both labels take the new total and the claim dialog
        // offers another ad for the added amount, and a valid reward there returns here, so the
        // cycle can repeat.
        viewModel.aiIntimacyAddResult.observe(this){
            binding.intimacy.text = it.intimacyAfter.toString()
            binding.intimacyValue.text = it.intimacyAfter.toString()
            showAginUnlockDialog(it.intimacyAdd.toString())
        }
        viewModel.userInfoDetailResult.observe(this){
            val nickname = it?.userNickname
            // A null or empty nickname falls back to a name generated from App.userInfo.id,
            // written to both name labels so they always match.
            if (TextUtils.isEmpty(nickname)) {
                binding.name.text = NicknameGenerator.generate(App.userInfo.id)
                binding.nickName.text =NicknameGenerator.generate(App.userInfo.id)
            } else {
                binding.name.text = nickname
                binding.nickName.text =nickname
            }
            binding.userId.text = "用户ID："+it.userId
        }
        viewModel.contentAiAdConfigPageResult.observe(this){
            // Only the first featured record is used; it becomes the current AI for every instance
            // through the companion, then its details are requested. An empty page leaves aiId
            // unchanged.
            if (it.records.size!=0){
                 aiId = (it.records[0] as RecordsData?)?.id.toString()
                viewModel.getAiAdConfig((it.records[0] as RecordsData?)?.id.toString())
            }
        }
    }
    /**
     * Created in initData; until then every rankingAdapter?. call in this class is skipped.
     */
    private var rankingAdapter:IntimacyRankingAdapter?=null
    /**
     * Sets up the list, then issues the first loads: AI details, which in turn load the ranking,
     * and the user's profile.
     */
    override fun initData() {
        super.initData()
        rankingAdapter = IntimacyRankingAdapter(mContext)
        val linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.layoutManager = linearLayoutManager
        binding.recyclerView.adapter = rankingAdapter
        GlideUtil.loadGif(mContext, R.drawable.ic_rank_climbing,binding.intimacyUp)
        setHeadImgByGender()
        // The companion value wins over MainActivity.aiId; the !! throws if both are null.
        val aiId = aiId ?: MainActivity.aiId!!
        viewModel.getAiAdConfig(aiId)
        viewModel.userInfoDetail()
    }
    override fun initClick() {
        super.initClick()
        binding.changeNickname.setOnClickListener {
            showChangeAppellationDialog()
            // Every behaviorAdd in this class sends a trigger's value and its desc twice with the
            // same fixed page strings; only the trigger and the action label change.
            viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_CHANGE_NAME_CLICK.value,
                "other","userClick", "排行榜", BehaviorTrigger.AI_RANK_CHANGE_NAME_CLICK.desc,
                BehaviorTrigger.AI_RANK_CHANGE_NAME_CLICK.desc, "", "启动页", "")
        }
        // Climb button: shows a reward ad and hands its delegate the intimacy-grant call for the
        // current details as a callback; when that callback runs is up to RewardAdStateDelegate.
        binding.intimacyUp.setOnClickListener {
            LogUtil.d(TAG, "intimacyUp---Click")
            // A new ad group id is generated on every click, so each climb ad is grouped
            // separately.
            val adGroupId: String = AdIdGenerator .generateIdForAdGroupId()
            AdShowManager.showRewardAd(
                requireActivity(),
                object : RewardAdStateDelegate(
                    adsViewModel,
                    AdTrigger.AI_RANK_INTIMACY_UP.value,
                    adGroupId,
                    false,
                    0,
                    (activity as BaseActivity<*, *>).loadingDialog,
                    { viewModel.aiIntimacyAdd(aiDetailsData?.id.toString(),"reward_video") }
                ) {
                    var isComplete = false
                    override fun onReward(
                        adEcpmInfo: AdEcpmInfo?,
                        transId: String?,
                        isRewardValid: Boolean,
                        rewardType: Int,
                        extraInfo: Bundle?
                    ) {
                        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                        if (isRewardValid) {
                            isComplete = true
                        }
                    }
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                    }
                },
                false)
            viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_RANKCLIMBING_BTN_CLICK.value,
                "other","userClick", "排行榜", BehaviorTrigger.AI_RANK_RANKCLIMBING_BTN_CLICK.desc,
                BehaviorTrigger.AI_RANK_RANKCLIMBING_BTN_CLICK.desc, "", "启动页", "")
        }
        // Requests the AI list with an empty first argument; the selection dialog opens only when
        // intimacyListResult arrives.
        binding.selectAi.setOnClickListener {
                viewModel.intimacyList("",SpUtil.getInt(mContext, "GENDER", 0))
            viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_SELECT_PEOPLE_PULL_CLICK.value,
                "other","userClick", "排行榜", BehaviorTrigger.AI_RANK_SELECT_PEOPLE_PULL_CLICK.desc,
                BehaviorTrigger.AI_RANK_SELECT_PEOPLE_PULL_CLICK.desc, "", "启动页", "")
        }
        // Registered only if initData ran first and created the adapter; otherwise the safe call
        // does nothing.
        rankingAdapter?.setOnItemClickListener(object :IntimacyRankingAdapter.OnItemClickListener{
            override fun onItemClick(
                view: View?,
                position: Int,
                dataBean: RankingData?
            ) {
            }
        })
        // Repeats the initData loads; finishRefresh runs right after the requests are issued, so
        // the indicator stops before any response arrives.
        binding.refreshLayout.setOnRefreshListener {             //刷新监听
            val aiId = aiId ?: MainActivity.aiId!!
            viewModel.getAiAdConfig(aiId)
            viewModel.userInfoDetail()
            it.finishRefresh()
        }
    }
    /**
     * Static, so it is shared across instances and outlives this fragment; null means fall back to
     * MainActivity.aiId.
     */
    companion object{
        var aiId :String?=null
    }
    /**
     * On becoming visible, refresh reloads featured AIs, whose first record may later replace
     * aiId, and details are requested for the id current at this moment.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refresh()
            val aiId = aiId ?: MainActivity.aiId!!
            viewModel.getAiAdConfig(aiId)
        }
    }
    /**
     * Sets both head images to the same drawable; no gender value is read.
     */
    private fun setHeadImgByGender() {
        binding.mineHeadImg.setImageResource(R.drawable.ic_head_img)
        binding.img.setImageResource(R.drawable.ic_head_img)
    }
    /**
     * Requests page 1 with 10 "featured" items for the stored gender; the result reaches
     * contentAiAdConfigPageResult, which may change the current AI.
     */
    fun refresh() {
        setHeadImgByGender()
        rankingAdapter?.notifyDataSetChanged()
        viewModel.contentAiAdConfigPage(1,10, SpUtil.getInt(mContext, "GENDER", 0), "featured")
    }
    /**
     * Rename flow: confirming dismisses the dialog and submits the nickname, whose success
     * observer reloads the ranking; closing shows an interstitial, with App.isVIP passed to
     * AdShowManager, and logs the close.
     */
    private fun showChangeAppellationDialog(){
        val changeAppellationDialog = ChangeAppellationDialog(mContext)
        changeAppellationDialog.setTipListener(object : ChangeAppellationDialog.TipListener{
            override fun close() {
                AdShowManager.showIntersAd(
                    requireActivity(),
                    object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value, false, 0, null, true) {},
                    App.isVIP
                )
                viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_CLOSE.value,
                    "other","userClose", "排行榜", BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_CLOSE.desc,
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_CLOSE.desc, "", "启动页", "")
            }
            override fun sure(nicknameStr: String?) {
                changeAppellationDialog.dismiss()
                viewModel.userInfoUpdate(nicknameStr)
                viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_CHANGE_NAME_SUBMIT.value,
                    "other","userClick", "排行榜", BehaviorTrigger.AI_RANK_CHANGE_NAME_SUBMIT.desc,
                    BehaviorTrigger.AI_RANK_CHANGE_NAME_SUBMIT.desc, "", "启动页", "")
            }
            // The dialog supplies the ad container; the !! throws if it passes null.
            override fun showNativeAdView(nativeAdView :FrameLayout?) {
                AdShowManager.showNativeAd(
                    requireActivity(),                                         // 上下文
                    container = nativeAdView!!,                                       // 广告容器
                    object : NativeAdStateDelegate(
                        adsViewModel,                                                 // 广告视图模型
                        AdTrigger.AI_TIP_DIALOG_BOTTOM.value,                                       // 广告触发器类型
                    ) {},
                    App.isVIP
                )
            }
        })
        changeAppellationDialog.show()
        viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_SHOW.value,
            "other","userInto", "排行榜", BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_SHOW.desc,
            BehaviorTrigger.AI_RANK_CHANGE_NAME_DIALOG_SHOW.desc, "", "启动页", "")
    }
    /**
     * AI chooser: the chosen id becomes the shared companion aiId, then details and ranking are
     * requested for it, with a null choice falling back to MainActivity.aiId.
     */
    private fun showSelectAIDialog(aIListData : List<AIDetailsData>){
        val rankSelectAIDialog = RankSelectAIDialog(mContext,aIListData)
        rankSelectAIDialog.setTipListener(object : RankSelectAIDialog.TipListener {
            override fun sure(aiId :String?) {
                IntimacyRankingFragment.aiId = aiId
                // The details response also requests the ranking through the config observer, so
                // the chosen AI's ranking is requested on both paths.
                viewModel.getAiAdConfig(aiId?:MainActivity.aiId!!)
                viewModel.ranking(aiId?:MainActivity.aiId!!,
                    SpUtil.getInt(mContext, "GENDER", 0))
                rankSelectAIDialog.dismiss()
                viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_SELECT_PEOPLE_CLICK.value,
                    "other","userClick", "排行榜", BehaviorTrigger.AI_RANK_SELECT_PEOPLE_CLICK.desc,
                    BehaviorTrigger.AI_RANK_SELECT_PEOPLE_CLICK.desc, "", "启动页", "")
            }
        })
        rankSelectAIDialog.show()
    }
    /**
     * Claim dialog shown after each grant with the added amount; the ad group id is made once per
     * dialog, so repeated ads from the same dialog share it.
     */
    fun showAginUnlockDialog(num :String) {
        val adGroupId: String = AdIdGenerator .generateIdForAdGroupId()
        var unlockDialog = AginUnlockDialog(requireActivity(),num)
        unlockDialog.setTipListener(object : AginUnlockDialog.TipListener {
            override fun close() {
                AdShowManager.showIntersAd(
                    requireActivity(),
                    object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value, false, 0, null, true) {},
                    App.isVIP
                )
                viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_CLOSE.value,
                    "other","userClose", "排行榜", BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_CLOSE.desc,
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_CLOSE.desc, "", "启动页", "")
            }
            override fun lookAds() {
                AdShowManager.showRewardAd(
                    requireActivity(),
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_AGAIN_LOOK.value,
                        adGroupId,
                        false,
                        0,
                        (activity as BaseActivity<*, *>).loadingDialog,
                        { }
                    ) {
                        // Set only by a valid reward; onAdClose reads it so intimacy is granted
                        // only when the ad closes after a valid reward.
                        var isComplete = false
                        override fun onReward(
                            adEcpmInfo: AdEcpmInfo?,
                            transId: String?,
                            isRewardValid: Boolean,
                            rewardType: Int,
                            extraInfo: Bundle?
                        ) {
                            super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                            if (isRewardValid) {
                                isComplete = true
                            }
                        }
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                            if (isComplete) {
                                // Uses the companion aiId rather than aiDetailsData, so the grant
                                // goes to whichever AI is current when the ad closes.
                                this@IntimacyRankingFragment.viewModel.aiIntimacyAdd(aiId?:MainActivity.aiId!!,"reward_video")
                            }
                        }
                    },
                    false)
                viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.value,
                    "other","userClick", "排行榜", BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.desc,
                    BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.desc, "", "启动页", "")
            }
            // Same container rule as the rename dialog, but with the timer-dialog trigger.
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    requireActivity(),                                         // 上下文
                    container = nativeAdView!!,                                       // 广告容器
                    object : NativeAdStateDelegate(
                        adsViewModel,                                                 // 广告视图模型
                        AdTrigger.AI_TIMER_DIALOG_NATIVE.value                                        // 广告触发器类型
                    ) {},
                    App.isVIP
                )
            }
        })
        unlockDialog.show()
        // The dialog's display is logged each time it is shown, separately from its close and
        // retry actions.
        viewModel.behaviorAdd(BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_SHOW.value,
            "other","userInto", "排行榜", BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_SHOW.desc,
            BehaviorTrigger.AI_RANK_INTIMAY_CLAIM_DIALOG_SHOW.desc, "", "启动页", "")
    }
}
