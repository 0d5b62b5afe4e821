/*
 * Makes a group photo of the roles it is given: one role from the chat (extra_ai_role_id) or the
 * roles picked in HaremGroupPhotoSelectActivity (extra_harem_ai_ids / _names / _avatars). The photo
 * is generated through PhotoTogetherTaskManager, which lets one generation run at a time, and
 * ImagePreviewActivity's generating mode waits for it and shows it; a short coin balance (520)
 * leads to the coin-short guide. Opened from the picker (extra_from_select), it answers the chosen
 * ids under extra_result_ids.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.manager.PhotoTogetherTaskManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.api.PhotoTogetherGenerateRequest
import com.prisavik.studio.databinding.ActivityGroupPhotoBinding
import com.prisavik.studio.ui.activity.ImagePreviewActivity
import com.prisavik.studio.ui.activity.harem.HaremGroupPhotoSelectActivity
import com.prisavik.studio.viewmodel.harem.HaremViewModel
import java.util.UUID

/**
 * 合影页
 */
class GroupPhotoActivity : BaseActivity<ActivityGroupPhotoBinding, HaremViewModel>() {

    /**
     * Empty when neither a picker list nor a positive single id came in, and generate then refuses
     * to start.
     */
    private var roleIds: ArrayList<Int> = arrayListOf()
    /**
     * Only filled from the picker, so a single-role entry has no names.
     */
    private var roleNames: ArrayList<String> = arrayListOf()
    /**
     * When true, finish answers the picker with roleIds.
     */
    private var fromSelect = false
    /**
     * Set in initData from the extra if given, otherwise PALACE_GROUP for more than one role and
     * DUO for one.
     */
    private var templateType = TEMPLATE_DUO
    /** 本页发起的生成；管理器的结果只认这一单 */
    private var requestId: String? = null

    override fun getViewBinding() = ActivityGroupPhotoBinding.inflate(layoutInflater)

    override fun getViewModelClass() = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        // The manager's result is shared, so only the entry whose requestId matches this page's
        // pending one is used. Clearing requestId makes any later delivery of the same value
        // ignored.
        PhotoTogetherTaskManager.generateResult.observe(this) { data ->
            if (data == null || requestId == null || data.requestId != requestId) return@observe
            requestId = null
            binding.tvStatus.text = "合影已生成"
            binding.tvGenerate.text = "再拍一张"
            GlideUtil.loadImage(this, data.imageUrl, binding.ivPhoto)
        }
        PhotoTogetherTaskManager.generateError.observe(this) { error ->
            if (error == null || requestId == null) return@observe
            requestId = null
            binding.tvStatus.text = ""
            if (error.code == 520) showCoinShortGuideDialog() else ToastUtil.showMessage(error.message)
        }
    }

    override fun initData() {
        super.initData()
        fromSelect = intent.getBooleanExtra(EXTRA_FROM_SELECT, false)
        val haremIds = intent.getIntegerArrayListExtra(EXTRA_HAREM_AI_IDS)
        // The picker's list wins over the single id, and a single id of 0 or less leaves roleIds
        // empty.
        if (haremIds != null) {
            roleIds = haremIds
            roleNames = intent.getStringArrayListExtra(EXTRA_HAREM_AI_NAMES) ?: arrayListOf()
        } else {
            val single = intent.getIntExtra(EXTRA_AI_ROLE_ID, 0)
            if (single > 0) roleIds = arrayListOf(single)
        }
        // For example, three picked roles with no template extra give PALACE_GROUP, and one chat
        // role gives DUO.
        templateType = intent.getStringExtra(EXTRA_TEMPLATE_TYPE) ?: if (roleIds.size > 1) TEMPLATE_GROUP else TEMPLATE_DUO
        // Blank names are dropped. If none remain, as for a single chat role, the label shows a
        // count such as "合影角色：1位".
        val names = roleNames.filter { it.isNotBlank() }
        binding.tvRoles.text = if (names.isNotEmpty()) {
            "合影角色：${names.joinToString("、")}"
        } else {
            "合影角色：${roleIds.size}位"
        }
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.tvGenerate.setOnClickListener { generate() }
    }

    private fun generate() {
        if (roleIds.isEmpty()) {
            ToastUtil.showMessage("请先选择合影角色")
            return
        }
        // A random UUID with its dashes removed, giving 32 hex characters, used to match the
        // manager's result to this request.
        val id = UUID.randomUUID().toString().replace("-", "")
        // Two or more roles use the group template, one role the duo template
        val templateId = if (roleIds.size > 1) TEMPLATE_ID_GROUP else TEMPLATE_ID_DUO
        // When submit returns false the toast reports a generation in progress, and requestId
        // keeps its old value.
        if (!PhotoTogetherTaskManager.submit(PhotoTogetherGenerateRequest(id, templateId, roleIds), templateType)) {
            ToastUtil.showMessage("合影生成中，请稍候")
            return
        }
        // Set only after a successful submit, so the observers wait only for requests this page
        // started.
        requestId = id
        binding.tvStatus.text = "合影生成中…"
        // The preview opens in generating mode and waits for the result itself, while this page
        // keeps observing for when the user returns.
        startActivity(
            Intent(this, ImagePreviewActivity::class.java)
                .putExtra(ImagePreviewActivity.EXTRA_GENERATING, true)
                .putExtra(ImagePreviewActivity.EXTRA_ENABLE_SAVE, true)
        )
    }

    override fun onResume() {
        super.onResume()
        // 预览页取走了结果或错误：生成已结束，本页不再等待
        if (requestId != null && !PhotoTogetherTaskManager.isRunning()) {
            requestId = null
            binding.tvStatus.text = ""
        }
    }

    override fun finish() {
        // The picker reads the roles of this photo back
        if (fromSelect) {
            // Runs on every finish, including back, so the picker always receives the current
            // roleIds.
            setResult(
                RESULT_OK,
                Intent().putIntegerArrayListExtra(HaremGroupPhotoSelectActivity.EXTRA_RESULT_IDS, roleIds)
            )
        }
        super.finish()
    }

    companion object {
        const val EXTRA_AI_ROLE_ID = "extra_ai_role_id"
        const val EXTRA_HAREM_AI_IDS = "extra_harem_ai_ids"
        const val EXTRA_HAREM_AI_NAMES = "extra_harem_ai_names"
        const val EXTRA_FROM_SELECT = "extra_from_select"
        const val EXTRA_TEMPLATE_TYPE = "extra_template_type"

        private const val TEMPLATE_DUO = "DUO"
        private const val TEMPLATE_GROUP = "PALACE_GROUP"
        private const val TEMPLATE_ID_DUO = 1L
        private const val TEMPLATE_ID_GROUP = 2L
    }
}
