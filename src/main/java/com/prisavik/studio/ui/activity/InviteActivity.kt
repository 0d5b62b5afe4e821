/*
 * Runs an invite-friends screen on top of TaskViewModel. initData asks for user info, the share
 * panel, invite progress and the "invite" banners, and each observer in initObserver draws its
 * result when it arrives. The share panel is kept in sharePanel so the copy button and the share
 * dialog can reuse its invite code and landing URL. Progress tiers become InviteRewardBean items
 * in a horizontal list. A claim click goes to the view model, and every claim result asks for
 * progress again so the list redraws with the new statuses.
 */
package com.prisavik.studio.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.activity.InviteSharePanelData
import com.prisavik.studio.data.model.remote.activity.InviteTierData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.databinding.ActivityInviteBinding
import com.prisavik.studio.manage.AnnouncementJumpManage
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.ui.adapter.InviteRewardAdapter
import com.prisavik.studio.ui.adapter.InviteRewardBean
import com.prisavik.studio.ui.dialog.InviteDialog
import com.prisavik.studio.viewmodel.TaskViewModel

/**
 * 邀请好友页
 */
class InviteActivity : BaseActivity<ActivityInviteBinding, TaskViewModel>() {

    private val rewardAdapter = InviteRewardAdapter()

    /**
     * The same list instance is cleared, refilled and handed to the adapter on every progress
     * update.
     */
    private val rewardList = mutableListOf<InviteRewardBean>()

    /**
     * Stays null until the first share panel result arrives; the copy button and doShare both
     * allow for that case.
     */
    private var sharePanel: InviteSharePanelData? = null

    /** 已邀请人数，随奖励列表一起传给适配器 */
    private var currentInviteCount: Int = 0

    override fun getViewBinding(): ActivityInviteBinding {
        return ActivityInviteBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<TaskViewModel> {
        return TaskViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.apply {
            userInfoResult.observe(this@InviteActivity) {
                GlideUtil.loadCircleImage(this@InviteActivity, it.avatarUrl, binding.avatar)
                binding.nickName.text = it.nickname
                binding.uid.text = "UID：${it.id}"
                GlideUtil.loadAvatarFrame(this@InviteActivity, it.avatarFrameUrl, it.hasExclusiveAvatarFrame == true, binding.avatarFrame)
            }

            inviteSharePanelResult.observe(this@InviteActivity) { panel ->
                sharePanel = panel
                binding.inviteCode.text = "邀请码：${panel.inviteCode.orEmpty()}"
            }

            // currentInviteCount must be set before submitRewardList runs, because that method
            // passes it to the adapter.
            inviteActivityResult.observe(this@InviteActivity) { activity ->
                currentInviteCount = activity.invitedCount
                binding.inviteCount.text = activity.invitedCount.toString()
                binding.coinCount.text = activity.earnedCoin.toString()
                // A null or blank description leaves the rule text already on screen unchanged.
                activity.inviteDesc?.takeIf { it.isNotBlank() }?.let { binding.ruleContent.text = it }
                submitRewardList(activity.tiers.map { it.toRewardBean() })
            }

            inviteClaimTierResult.observe(this@InviteActivity) { claim ->
                if (claim.alreadyClaimed) {
                    ToastUtil.showMessage("该档位奖励已领取")
                } else {
                    ToastUtil.showMessage("领取成功，获得${claim.rewardCoin}心动币")
                }
                // Progress is fetched again after every claim, including already-claimed replies,
                // so the tiers refresh through inviteActivityResult.
                viewModel.inviteActivity()
            }

            bannerListResult.observe(this@InviteActivity) { bannerList ->
                if (bannerList.isNotEmpty()) {
                    binding.bannerView.visibility = View.VISIBLE
                    binding.bannerView.setData(bannerList)
                    // The click listener is set again on each banner emission.
                    binding.bannerView.setOnBannerClickListener { banner -> onBannerClick(banner) }
                } else {
                    binding.bannerView.visibility = View.GONE
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // The adapter and its claim listener are attached here, before any progress request is
        // sent.
        initRewardList()
        viewModel.findUserInfo()
        loadInviteData()
        viewModel.bannerList("invite")
    }

    private fun onBannerClick(banner: BannerConfigData) {
        val jumpUrl = banner.jumpUrl
        if (jumpUrl.isNullOrEmpty()) return
        // Only a banner with jumpType "external" and a URL containing "http" opens through
        // ACTION_VIEW. An "external" banner without "http" falls through to
        // AnnouncementJumpManage.
        if (banner.jumpType == "external" && jumpUrl.contains("http")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl)))
            } catch (e: Exception) {
                ToastUtil.showMessage("未安装浏览器或不支持该操作")
            }
            return
        }
        AnnouncementJumpManage.jump(this, jumpUrl)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.customerService.setOnClickListener { CustomerUtils.onLineCustomer(this) }
        // 跳转反馈页面
        binding.share.setOnClickListener {
            startActivity(Intent(this@InviteActivity, FeedbackActivity::class.java))
        }
        binding.shareBtn.setOnClickListener { doShare() }
        //复制邀请码
        binding.copyInviteCode.setOnClickListener {
            // When the panel or its code is missing, the code is taken from the label by stripping
            // the "邀请码：" prefix. A label holding only that prefix gives a blank code, which the
            // check below rejects.
            val code = sharePanel?.inviteCode
                ?: binding.inviteCode.text.toString().replace("邀请码：", "")

            if (code.isBlank()) {
                ToastUtil.showMessage("邀请码加载中，请稍后重试")
                return@setOnClickListener
            }

            PageEventTrack.track(
                page = TrackPage.INVITE,
                BehaviorTrigger.PAGE_EVENT_INVITE_COPY_CODE,
                "userClick",
                extra = "invite_code=$code"
            )

            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "invite_code" is only the clip's label; the clip text is the code itself.
            cm.setPrimaryClip(ClipData.newPlainText("invite_code", code))
            ToastUtil.showMessage("邀请码已复制")
        }

    }

    private fun initRewardList() {
        rewardAdapter.setOnRewardActionListener(object :
            InviteRewardAdapter.OnRewardActionListener {
            override fun onClaimClick(position: Int, bean: InviteRewardBean) {
                claimReward(position, bean)
            }
        })
        binding.rvReward.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvReward.adapter = rewardAdapter
        // Item animations are turned off, so redrawing the list after a claim happens without
        // animation.
        binding.rvReward.itemAnimator = null
    }

    private fun loadInviteData() {
        viewModel.inviteSharePanel()
        viewModel.inviteActivity()
    }

    private fun submitRewardList(newList: List<InviteRewardBean>) {
        rewardList.clear()
        rewardList.addAll(newList)
        // The adapter gets the shared rewardList together with the current invite count.
        rewardAdapter.setData(rewardList, currentInviteCount)
    }

    private fun claimReward(position: Int, bean: InviteRewardBean) {
        // 1 表示可领取
        if (bean.status != 1) return
        // Only claimable tiers reach this point; other tiers send neither a tracking event nor a
        // request.
        PageEventTrack.track(
            page = TrackPage.INVITE,
            BehaviorTrigger.PAGE_EVENT_INVITE_CLAIM_REWARD,
            "userClick",
            extra = "tier_id=${bean.tierId};amount=${bean.coin}"
        )
        viewModel.inviteClaimTier(bean.tierId)
    }

    /**
     * Turns the server's string status into the adapter's number code. For example, "CLAIMABLE"
     * becomes 1, and any string not listed, including an unknown one, becomes 0.
     */
    private fun InviteTierData.toRewardBean(): InviteRewardBean {
        return InviteRewardBean(
            coin = rewardCoin,
            invite = needCount,
            // 1 可领取，2 已领取，0 未达成
            status = when (status) {
                TIER_STATUS_CLAIMABLE -> 1
                TIER_STATUS_CLAIMED -> 2
                else -> 0
            },
            tierId = tierId
        )
    }

    /**
     * 邀请分享：使用弹框。
     */
    private fun doShare() {
        // A local copy lets the null check smart-cast the mutable property.
        val panel = sharePanel
        if (panel == null) {
            ToastUtil.showMessage("分享数据加载中，请稍后重试")
            // Asks for the panel again so a later tap can go through.
            viewModel.inviteSharePanel()
            return
        }
        val inviteCode = panel.inviteCode.orEmpty()
        // A null or blank landing URL falls back to the invite code. For example, landingUrl ""
        // with code "AB12" passes "AB12" in both places.
        val landingUrl = panel.landingUrl
            ?.takeIf { it.isNotBlank() }
            ?: inviteCode
        PageEventTrack.track(
            page = TrackPage.INVITE,
            BehaviorTrigger.PAGE_EVENT_INVITE_ENTER_SHARE_DETAIL,
            "userInto",
            extra = "target=分享面板"
        )
        InviteDialog(this, inviteCode, landingUrl).apply {
            setTipListener(object : InviteDialog.TipListener {
                // Both dialog callbacks take no action on this screen.
                override fun complete() {}
                override fun close() {}
            })
            show()
        }
    }

    companion object {
        private const val TIER_STATUS_CLAIMABLE = "CLAIMABLE"
        private const val TIER_STATUS_CLAIMED = "CLAIMED"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sends the request code and grant results on to InviteDialog's companion handler after
        // the base class has handled them.
        InviteDialog.onStoragePermissionResult(requestCode, grantResults)
    }
}
