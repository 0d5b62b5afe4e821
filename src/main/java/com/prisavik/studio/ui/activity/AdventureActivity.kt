package com.prisavik.studio.ui.activity

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.activity.AdventureStageData
import com.prisavik.studio.data.model.remote.activity.AdventureStatusData
import com.prisavik.studio.data.model.remote.activity.InviteUserData
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.databinding.ActivityAdventureBinding
import com.prisavik.studio.ui.dialog.AdventrueAddRoleDialog
import com.prisavik.studio.viewmodel.AdventureViewModel

/**
 * 冒险历练：选 AI 角色与好友组队出发，逐个阶段倒计时，阶段结束后领取心动币
 */
class AdventureActivity : BaseActivity<ActivityAdventureBinding, AdventureViewModel>() {

    companion object {
        private const val STATUS_RUNNING = "RUNNING"
        private const val STATUS_CLAIMABLE = "CLAIMABLE"
        private const val STATUS_CLAIMED = "CLAIMED"
    }

    /** 当前展示的阶段，倒计时结束时在本地先标为可领取 */
    val currentStages = mutableListOf<AdventureStageData>()
    private var status: AdventureStatusData? = null
    private var countdownTimer: StartCountdownTimer? = null

    override fun getViewBinding() = ActivityAdventureBinding.inflate(layoutInflater)

    override fun getViewModelClass() = AdventureViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.adventureStatusResult.observe(this) { data ->
            dismissLoadingDialog()
            status = data
            showTeam(data)
            updateStageCountdown(data.stages)
        }
        viewModel.adventureClaimResult.observe(this) { result ->
            ToastUtil.showMessage("领取成功，获得${result.rewardCoin}心动币")
        }
        viewModel.errorState.observe(this) { msg ->
            if (msg == null) return@observe
            dismissLoadingDialog()
            ToastUtil.showMessage(msg)
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        viewModel.adventureStatus()
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.btnStart.setOnClickListener { showTeamDialog() }
    }

    private fun showTeam(data: AdventureStatusData) {
        val hasTeam = data.roleIds.isNotEmpty() || data.friendIds.isNotEmpty()
        binding.tvTeam.text = if (hasTeam) {
            "冒险小队：${data.roleIds.size}位AI角色，${data.friendIds.size}位好友"
        } else {
            "请选择伙伴组成冒险小队~"
        }
        // 一支小队出发后历练进行中，不能再次组队
        binding.btnStart.visibility = if (hasTeam) View.GONE else View.VISIBLE
    }

    private fun showTeamDialog() {
        val data = status ?: return
        val dialog = AdventrueAddRoleDialog(
            this, data.roleIds, data.friendIds,
            data.aiRequired, data.aiLimit, data.friendRequired, data.friendLimit
        )
        dialog.tipListener = object : AdventrueAddRoleDialog.TipListener {
            override fun onConfirm(roles: List<AIDetailsData>, friends: List<InviteUserData>) {
                showLoadingDialog()
                viewModel.adventureStart(roles.map { it.id.toString() }, friends.map { it.userId.toString() })
            }

            override fun close() = Unit
        }
        dialog.show()
    }

    /** 展示阶段，并对最近一个进行中的阶段倒计时 */
    fun updateStageCountdown(list: List<AdventureStageData>) {
        currentStages.clear()
        currentStages.addAll(list)
        showStages()
        countdownTimer?.cancel()
        countdownTimer = null
        val now = System.currentTimeMillis()
        val target = list.filter { it.status == STATUS_RUNNING }.mapNotNull { it.endTime }.filter { it > now }.minOrNull()
        if (target == null) {
            binding.tvCountdown.text = formatCountdown(0L)
            return
        }
        binding.tvCountdown.text = formatCountdown(target - now)
        countdownTimer = StartCountdownTimer(target - now, this, target).also { it.start() }
    }

    /** 已到结束时间的进行中阶段先在本地标为可领取，等状态刷新 */
    fun markExpiredStagesClaimable() {
        val now = System.currentTimeMillis()
        currentStages.replaceAll { stage ->
            val end = stage.endTime
            if (stage.status == STATUS_RUNNING && end != null && end <= now) stage.copy(status = STATUS_CLAIMABLE) else stage
        }
    }

    /** 毫秒转为 时:分:秒，负数按 0 */
    fun formatCountdown(ms: Long): String {
        val seconds = (ms.coerceAtLeast(0L) + 999L) / 1000L
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    private fun showStages() {
        binding.stageList.removeAllViews()
        currentStages.forEach { stage ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_panel)
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }
            val info = TextView(this).apply {
                text = "${stage.name.orEmpty()}  +${stage.rewardCoin}心动币"
                setTextColor(Color.WHITE)
            }
            row.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val action = TextView(this).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setPadding(dp(12), dp(6), dp(12), dp(6))
                text = when (stage.status) {
                    STATUS_RUNNING -> "历练中"
                    STATUS_CLAIMABLE -> "领取"
                    STATUS_CLAIMED -> "已领取"
                    else -> "未开始"
                }
                if (stage.status == STATUS_CLAIMABLE) {
                    setBackgroundResource(R.drawable.bg_button)
                    setOnClickListener {
                        showLoadingDialog()
                        viewModel.adventureClaim(stage.stageId)
                    }
                }
            }
            row.addView(action)
            binding.stageList.addView(
                row,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, dp(4), 0, dp(4)) }
            )
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        countdownTimer?.cancel()
        super.onDestroy()
    }
}
