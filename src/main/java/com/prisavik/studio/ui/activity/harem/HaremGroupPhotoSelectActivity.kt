/*
 * Lets the user pick up to six roles from a three-column grid for a group photo, in one of two
 * modes. Edit mode starts when the caller passes EXTRA_SELECTED_IDS, and it returns the chosen
 * IDs, names and avatar URLs as the activity result. The default mode launches GroupPhotoActivity
 * and stays open. initData builds the adapter and requests the roles, and the observer fills the
 * adapter and restores initialSelectedIds once data arrives. The launcher callback overwrites
 * initialSelectedIds from GroupPhotoActivity's result, and the confirm button follows the
 * adapter's selection-count callback.
 */
package com.prisavik.studio.ui.activity.harem

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.databinding.ActivityHaremGroupPhotoSelectBinding
import com.prisavik.studio.ui.activity.chat.GroupPhotoActivity
import com.prisavik.studio.ui.adapter.harem.HaremPhotoSelectAdapter
import com.prisavik.studio.viewmodel.harem.HaremViewModel

class HaremGroupPhotoSelectActivity : BaseActivity<ActivityHaremGroupPhotoSelectBinding, HaremViewModel>() {

    companion object {
        /** 修改模式下选中角色 ID 列表 */
        const val EXTRA_SELECTED_IDS = "extra_selected_ids"
        /** 修改模式回传选中 ID 列表 */
        const val EXTRA_RESULT_IDS   = "extra_result_ids"
        /** 修改模式回传选中角色名列表（与 ID 一一对应） */
        const val EXTRA_RESULT_NAMES = "extra_result_names"
        /** 修改模式回传选中角色头像 URL 列表（与 ID 一一对应） */
        const val EXTRA_RESULT_AVATARS = "extra_result_avatars"

        /**
         * Passed to the adapter as its selection cap, and also shown in the over-limit toast and
         * in the confirm label.
         */
        private const val MAX_SELECT = 6
        /** 返回键顶部间距（dp） */
        private const val BACK_GAP_DP = 16
    }

    private lateinit var adapter: HaremPhotoSelectAdapter
    /**
     * Set only from whether the extra key is present, so a caller passing an empty list still gets
     * edit mode.
     */
    private var isEditMode = false
    /**
     * Shared by the intent, the observer and the launcher callback; the observer reapplies it on
     * every role emission, so the latest value wins after a reload.
     */
    private var initialSelectedIds: List<Int> = emptyList()

    /** 接收 GroupPhotoActivity（fromSelect 模式）的完成结果，更新当前选中态 */
    private val groupPhotoLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Read with this class's own EXTRA_RESULT_IDS key, so GroupPhotoActivity must answer
            // under that key; a null list leaves the current selection untouched.
            val ids = result.data?.getIntegerArrayListExtra(EXTRA_RESULT_IDS)
            // 保持当前页面打开，仅更新选中态，让用户可继续重选或直接确认
            if (ids != null && ::adapter.isInitialized) {
                // Stored as well as applied, so a later roles emission restores this selection
                // instead of the one from the intent.
                initialSelectedIds = ids
                adapter.setSelectedIds(initialSelectedIds)
            }
        }
    }

    override fun getViewBinding() = ActivityHaremGroupPhotoSelectBinding.inflate(layoutInflater)

    override fun getViewModelClass() = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.photoTogetherRolesResult.observe(this) { list ->
            binding.tvEmpty.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
            // A null list shows the empty hint and clears the adapter.
            adapter.setData(list ?: emptyList())
            // 数据加载完成后，用传入的初始选中 ID 恢复选中态
            if (initialSelectedIds.isNotEmpty()) {
                // Applied after setData because the IDs can only be matched once the roles are
                // loaded.
                adapter.setSelectedIds(initialSelectedIds)
            }
        }
    }

    override fun initData() {
        super.initData()
        setupImmersiveWindow()
        applyStatusBarTopInset(binding.ivBack, BACK_GAP_DP)
        isEditMode = intent.hasExtra(EXTRA_SELECTED_IDS)
        // A missing extra falls back to an empty list, so the observer skips restoring any
        // selection.
        initialSelectedIds = intent.getIntegerArrayListExtra(EXTRA_SELECTED_IDS) ?: emptyList()

        if (isEditMode) {
            binding.tvTitle.text = "修改合影角色"
        }

        adapter = HaremPhotoSelectAdapter(
            MAX_SELECT,
            { count -> updateConfirmState(count) },
            { ToastUtil.showMessage("最多只能选择 $MAX_SELECT 位角色") }
        )
        binding.rvRoles.layoutManager = GridLayoutManager(this, 3)
        binding.rvRoles.adapter = adapter
        // Starts disabled with the label "去合影（0/6）" until the adapter reports a count.
        updateConfirmState(0)

        viewModel.photoTogetherRoles()

        track(
            event = "page_view",
            behaviorType = "userInto",
            name = if (isEditMode) "修改合影角色页展示" else "御园合影选人页展示"
        )
    }

    /** 统一的行为埋点入口：复用 HaremViewModel 的通用埋点，区分入场/修改模式与点击/状态。 */
    private fun track(event: String, behaviorType: String, name: String, extra: String = "") {
        // For example, the name 点击去合影, event btn_click, edit mode false and extra role_count=3
        // give "点击去合影|event=btn_click|target=group_photo|edit_mode=false|role_count=3". Semicolons
        // in extra become pipes.
        val custom = buildString {
            append(name)
            append("|event=").append(event)
            append("|target=group_photo")
            append("|edit_mode=").append(isEditMode)
            if (extra.isNotBlank()) append("|").append(extra.replace(";", "|"))
        }
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_HAREM_EVENT.value,
            "other",
            behaviorType,
            "御园合影-选人页",
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            custom,
            "后宫页",
            "",
        )
    }

    /**
     * 沉浸式：内容延伸到状态栏下方。
     * 根布局只承接左右和底部的系统栏 inset，顶部 padding 清零。
     */
    private fun setupImmersiveWindow() {
        // Lets content draw behind the system bars, and requestApplyInsets makes the listener
        // below receive the current insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.requestApplyInsets()
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top padding stays zero because the back button gets its own status-bar offset from
            // applyStatusBarTopInset.
            v.setPadding(sb.left, 0, sb.right, sb.bottom)
            insets
        }
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.tvConfirm.setOnClickListener {
            val selected = adapter.getSelectedRoles()
            // Guards against an empty selection even though the button is disabled at zero.
            if (selected.isEmpty()) return@setOnClickListener
            track(
                event = "btn_click",
                behaviorType = "userClick",
                name = "点击去合影",
                extra = "role_count=${selected.size}"
            )

            // 同时传递选中角色的 ID、姓名和头像 URL
            val ids = ArrayList(selected.map { role -> role.aiRoleId })
            // Null names and URLs become empty strings so the three lists stay the same length and
            // aligned by index.
            val names = ArrayList(selected.map { role -> role.name ?: "" })
            val avatars = ArrayList(selected.map { role -> role.imageUrl ?: "" })

            if (isEditMode) {
                // 修改合影角色模式：返回 ID 列表 + 姓名列表 + 头像 URL 列表
                setResult(
                    RESULT_OK,
                    Intent().apply {
                        // 核心：把选好的几位 AI 完整信息装进去
                        putIntegerArrayListExtra(EXTRA_RESULT_IDS, ids)
                        putStringArrayListExtra(EXTRA_RESULT_NAMES, names)
                        putStringArrayListExtra(EXTRA_RESULT_AVATARS, avatars)
                    }
                )
                // Finishes only after setResult, so the caller receives the three lists.
                finish()
            } else {
                // 御园合影模式：跳转 GroupPhotoActivity，透传 ID + 姓名 + 头像 + fromSelect 标志
                val intent = Intent(this, GroupPhotoActivity::class.java).apply {
                    putIntegerArrayListExtra("extra_harem_ai_ids", ids)
                    putStringArrayListExtra("extra_harem_ai_names", names)
                    putStringArrayListExtra("extra_harem_ai_avatars", avatars)
                    putExtra("extra_from_select", true)
                    putExtra("extra_template_type", "PALACE_GROUP")
                }
                // The chosen IDs come back through groupPhotoLauncher and update the selection
                // here.
                groupPhotoLauncher.launch(intent)
                // 选人页保持打开，用户可从 GroupPhotoActivity 返回后继续调整角色
            }
        }
    }

    private fun updateConfirmState(count: Int) {
        // Enabled for one to MAX_SELECT roles; the adapter stops the count from going past the
        // cap.
        val enabled = count > 0
        binding.tvConfirm.isEnabled = enabled
        binding.tvConfirm.alpha = if (enabled) 1f else 0.5f
        binding.tvConfirm.text = "去合影（$count/$MAX_SELECT）"
    }
}
