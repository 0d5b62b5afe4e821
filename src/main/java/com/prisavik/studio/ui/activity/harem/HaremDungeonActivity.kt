/*
 * Lets the user cast actors into the roles of a limited-time dungeon story, then unlock it and
 * enter its chat room. initData asks for dungeon status and config; the config's storyId triggers
 * a story-detail request, whose result fills roleList and the list adapter. Tapping a row opens a
 * picker fed either by intent extras or by a harem overview request, and bindRole writes the pick
 * into roleList. The enter button validates the roles, runs the unlock flow, then chains
 * storySelectRoles, storyEnter and the chat screen. The loading dialog is shown before the
 * overview and role-binding requests, and their result and error observers dismiss it.
 */
package com.prisavik.studio.ui.activity.harem

import android.content.Intent
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FubenManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.V5StoryRoleBinding
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.RoleList
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityHaremDungeonBinding
import com.prisavik.studio.ui.adapter.square.SceneAddRoleAdapter
import com.prisavik.studio.ui.dialog.V5UnlockFlow
import com.prisavik.studio.ui.dialog.chat.SpacesItemDecoration
import com.prisavik.studio.ui.dialog.harem.HaremAddRoleToSceneDialog
import com.prisavik.studio.viewmodel.harem.HaremViewModel

class HaremDungeonActivity : BaseActivity<ActivityHaremDungeonBinding, HaremViewModel>() {

    private var roleAdapter: SceneAddRoleAdapter? = null
    /**
     * Stays -1 until a row is tapped; bindRole ignores any position outside roleList, so a pick
     * made before a tap changes nothing.
     */
    private var currentRolePosition = -1
    private var roleList: MutableList<RoleList> = mutableListOf()
    private var haremRoleList: MutableList<AIDetailsData> = mutableListOf()
    private var dungeonStoryId = 0L
    /**
     * True whenever the id extra key exists, even with an empty list, and then the picker uses the
     * extras instead of fetching the harem overview.
     */
    private var hasHaremRolesExtra = false
    /**
     * Lazy, so the flow is built on first use, after the view model exists.
     */
    private val unlockFlow by lazy { V5UnlockFlow(this, viewModel, this) }

    override fun getViewBinding(): ActivityHaremDungeonBinding =
        ActivityHaremDungeonBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<HaremViewModel> = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.haremDungeonStatusResult.observe(this) {
            FubenManager.updateStatus(this, it)
        }
        viewModel.haremDungeonConfigResult.observe(this) {
            // A null config gives 0 and no detail request; currentStoryId then falls back to
            // FubenManager's stored config.
            dungeonStoryId = it?.storyId ?: 0L
            if (dungeonStoryId > 0) {
                viewModel.storyDetail(dungeonStoryId.toString())
            }
        }
        viewModel.storyDetailResult.observe(this) {
            binding.tvTitle.text = it.storyName ?: ""
            if (!it.coverUrl.isNullOrEmpty()) {
                GlideUtil.loadImage(this, it.coverUrl, binding.ivBg)
            }
            binding.tvStoryDesc.text = it.description ?: ""
            roleList = it.roleList
            // The user id is narrowed to Int to match actorAiId.
            val userId = App.getUserInfo().id.toInt()
            // Rows already typed as the user but with no AI id get the current user's id, and the
            // nickname if no name is set. This lets such a row count toward checkRoles without a
            // pick.
            roleList.forEach { role ->
                if (role.actorType == ACTOR_USER && role.actorAiId == 0) {
                    role.actorAiId = userId
                    if (role.actorDisplayName.isNullOrEmpty()) {
                        role.actorDisplayName = App.getUserInfo().nickname
                    }
                }
            }
            // roleList was just reassigned, so the adapter has to receive the new list; the one
            // set in initData is no longer the same object.
            roleAdapter?.setData(roleList)
            roleAdapter?.notifyDataSetChanged()
        }
        viewModel.storySelectRolesResult.observe(this) { ok ->
            if (!ok) {
                loadingDialog.dismiss()
                ToastUtil.showMessage("角色绑定失败，请重试")
                return@observe
            }
            // Roles are marked as selected before entering, so the mark is kept even if the enter
            // request fails.
            FubenManager.markRolesSelected(this, dungeonStoryId.toString())
            viewModel.storyEnter(dungeonStoryId.toString())
        }
        viewModel.storySelectRolesError.observe(this) {
            loadingDialog.dismiss()
        }
        viewModel.storyEnterResult.observe(this) {
            loadingDialog.dismiss()
            // A non-positive roomId counts as failure even when the request itself succeeded.
            if (it.roomId <= 0) {
                ToastUtil.showMessage("副本创建失败，请重试")
                return@observe
            }
            openDungeonChat(it.roomId.toString())
        }
        viewModel.storyEnterError.observe(this) {
            loadingDialog.dismiss()
        }
        viewModel.haremOverviewResult.observe(this) {
            loadingDialog.dismiss()
            // Only slots that are occupied and have a non-zero aiId become pickable entries.
            val dtoList = it.slots
                .filter { slot -> slot.occupied && slot.aiId != 0 }
                .map { slot ->
                    AIDetailsData(
                        id = slot.aiId,
                        aiName = slot.aiName,
                        avatar = slot.avatar,
                        intimacyValue = slot.intimacyValue,
                    )
                }
            showRoleDialog(dtoList)
        }
        viewModel.errorState.observe(this) {
            loadingDialog.dismiss()
        }
    }

    private fun showRoleDialog(haremRoles: List<AIDetailsData>) {
        val dialogRoleList = haremRoles.toMutableList()
        // The user's own entry goes first, but only when there is at least one harem role. An
        // empty list opens an empty picker with no user option.
        if (dialogRoleList.isNotEmpty()) {
            dialogRoleList.add(
                0,
                AIDetailsData(
                    id = App.getUserInfo().id.toInt(),
                    aiName = App.getUserInfo().nickname,
                ),
            )
        }
        track("role_popup_show", "userInto", "限时副本选角弹窗展示", "role_count=${dialogRoleList.size}")
        val dialog = HaremAddRoleToSceneDialog(this, dialogRoleList)
        dialog.setTipListener(object : HaremAddRoleToSceneDialog.TipListener {
            override fun onItemClick(dataBean: AIDetailsData?, actorType: String?) {
                // Both null means nothing was chosen. A null dataBean with a type still binds,
                // with aiId 0 and no name or avatar.
                if (dataBean == null && actorType == null) return
                bindRole(currentRolePosition, dataBean, actorType)
            }
        })
        dialog.show()
    }

    private fun readHaremRoles(): MutableList<AIDetailsData> {
        hasHaremRolesExtra = intent.hasExtra(EXTRA_HA_AI_IDS)
        // Without the id extra the result is empty. The other lists are matched by index, and
        // getOrNull covers shorter ones. For example, ids [7, 9] with names ["A"] give a null name
        // and intimacy 0 for id 9.
        val ids = intent.getIntegerArrayListExtra(EXTRA_HA_AI_IDS) ?: return mutableListOf()
        val names = intent.getStringArrayListExtra(EXTRA_HA_AI_NAMES)
        val avatars = intent.getStringArrayListExtra(EXTRA_HA_AI_AVATARS)
        val intimacyList = intent.getIntegerArrayListExtra(EXTRA_HA_AI_INTIMACY)
        return ids.mapIndexed { index, id ->
            AIDetailsData(
                id = id,
                aiName = names?.getOrNull(index),
                avatar = avatars?.getOrNull(index),
                intimacyValue = intimacyList?.getOrNull(index) ?: 0,
            )
        }.toMutableList()
    }

    override fun initData() {
        super.initData()
        setupImmersiveInsets()
        applyStatusBarTopInset(binding.ivBack, TOP_BAR_GAP_DP)
        applyStatusBarTopInset(binding.tvTitle, TOP_BAR_GAP_DP)
        // Extras must be read before the row click listener can use haremRoleList or
        // hasHaremRolesExtra.
        haremRoleList = readHaremRoles()
        roleAdapter = SceneAddRoleAdapter(this).apply {
            // roleList is still empty here; rows appear once the story detail arrives.
            setData(roleList)
            setOnItemClickListener(object : SceneAddRoleAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int, dataBean: RoleList) {
                    currentRolePosition = position
                    if (hasHaremRolesExtra) {
                        showRoleDialog(haremRoleList)
                    } else {
                        loadingDialog.show()
                        viewModel.haremOverview()
                    }
                }
            })
        }
        binding.roleRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.roleRecyclerView.adapter = roleAdapter
        // Converts 12dp to pixels for the row gap. For example, at density 3.0 this gives 36 px.
        val spacePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            12f,
            resources.displayMetrics,
        ).toInt()
        binding.roleRecyclerView.addItemDecoration(SpacesItemDecoration(spacePx, 0))
        roleAdapter?.notifyDataSetChanged()
        viewModel.haremDungeonStatus()
        viewModel.haremDungeonConfig()
        track("page_view", "userInto", "限时副本剧情页展示")
    }

    /**
     * Builds ext as "name|event=E|target=limited_dungeon|resourceId=ID|extra". resourceId is added
     * only when a story id is known, and semicolons in extra become pipes, so "a=1;b=2" becomes
     * "a=1|b=2".
     */
    private fun track(event: String, behaviorType: String, name: String, extra: String = "") {
        val ext = buildString {
            append(name).append("|event=").append(event)
            append("|target=limited_dungeon")
            val id = currentStoryId()
            if (id > 0) append("|resourceId=").append(id)
            if (!extra.isBlank()) append("|").append(extra.replace(";", "|"))
        }
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_HAREM_EVENT.value,
            "other",
            behaviorType,
            "限时副本-剧情页",
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            ext,
            "后宫页",
            "",
        )
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { exitWithInters() }
        binding.btnEnterStory.setOnClickListener { enterStory() }
    }

    private fun exitWithInters() {
        if (isFinishing) return
        val ad = AppDataManager.systemInfoData?.ad
        // Leaves at once when there is no ad config, ads are off, the user is VIP, or isNoRisk is
        // false.
        if (ad == null || !ad.adBool || App.isVIP() || !App.isNoRisk()) {
            finish()
            return
        }
        // Set from the ad callback and read by the delayed fallback below.
        var adShown = false
        AdShowManager.showIntersAd(
            this,
            object : IntersAdStateDelegate(
                App.getAdsViewModel(),
                AdTrigger.AI_FUBEN_EXIT_SHOW_INTERS.value,
            ) {
                override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdShow(adEcpmInfo, transId)
                    adShown = true
                }

                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)
                    if (!isFinishing) finish()
                }
            },
            App.isVIP(),
        )
        // Leave anyway if the ad never shows
        binding.root.postDelayed({
            // Once the ad has shown, only onAdClose finishes. The isFinishing checks keep the
            // close and the timer from both calling finish.
            if (!adShown && !isFinishing) finish()
        }, EXIT_AD_FALLBACK_DELAY)
    }

    private fun bindRole(position: Int, dataBean: AIDetailsData?, actorType: String?) {
        if (position !in roleList.indices) return
        val aiId = dataBean?.id ?: 0
        // One AI cannot fill two roles. With AI 42 in row 0, picking 42 for row 2 clears row 0. An
        // id of 0 skips this check.
        if (aiId != 0) {
            roleList.forEachIndexed { index, role ->
                if (index != position && role.actorAiId == aiId) {
                    role.actorType = null
                    role.actorAiId = 0
                    role.actorDisplayName = null
                    role.avatarUrl = null
                }
            }
        }
        // The tapped row is overwritten every time, including with nulls when no dataBean came
        // back.
        val role = roleList[position]
        role.actorType = actorType
        role.actorAiId = aiId
        role.actorDisplayName = dataBean?.aiName
        role.avatarUrl = dataBean?.avatar
        roleAdapter?.notifyDataSetChanged()
    }

    private fun enterStory() {
        track("btn_click", "userClick", "点击进入副本剧情")
        if (!checkRoles()) return
        // The third argument is the story id as text, or the unlock point code when no id is
        // known. On success the grant goes to createDungeonRoom.
        unlockFlow.unlock(
            V5UnlockPoint.HAREM_DUNGEON_UNLOCK.code,
            null,
            (currentStoryId().takeIf { it > 0 }?.toString() ?: V5UnlockPoint.HAREM_DUNGEON_UNLOCK.code),
        ) { grant ->
            createDungeonRoom(grant)
        }
    }

    /**
     * Prefers the id from this screen's config, then FubenManager's stored config, else 0.
     */
    private fun currentStoryId(): Long = dungeonStoryId.takeIf { it > 0 }
        ?: (FubenManager.config()?.storyId ?: 0L)

    private fun createDungeonRoom(grant: UnlockGrant) {
        val storyId = currentStoryId()
        if (storyId <= 0) {
            ToastUtil.showMessage("副本信息加载失败，请稍后重试")
            return
        }
        // A blank operationId cannot be sent with the role binding, so the room is not requested.
        if (grant.operationId.isBlank()) {
            ToastUtil.showMessage("解锁信息已失效，请退出重试")
            return
        }
        // Only rows with an actor type are sent; unassigned roles are left out of the request.
        val bindings = roleList
            .filter { !it.actorType.isNullOrEmpty() }
            .map { role ->
                V5StoryRoleBinding(
                    roleId = role.roleId,
                    actorType = role.actorType ?: "",
                    actorAiId = role.actorAiId,
                )
            }
        loadingDialog.show()
        // A blank grant resourceId falls back to the story id. The result is handled in
        // storySelectRolesResult, which goes on to storyEnter.
        viewModel.storySelectRoles(
            grant.operationId,
            grant.resourceId.ifBlank { storyId.toString() },
            storyId,
            bindings,
            "HAREM_DUNGEON",
        )
    }

    private fun checkRoles(): Boolean {
        val selectedRoles = roleList.filter { !it.actorType.isNullOrEmpty() }
        // Needs at least two cast rows, and one of them must be the user; for example, two AIs
        // alone are rejected.
        if (selectedRoles.size < 2) {
            ToastUtil.showMessage("至少选择2个角色")
            return false
        }
        if (selectedRoles.none { it.actorType == ACTOR_USER }) {
            ToastUtil.showMessage("未选择用户自己")
            return false
        }
        return true
    }

    private fun openDungeonChat(roomId: String) {
        track("enter_chat", "other", "进入副本聊天页", "roomId=$roomId")
        startActivity(Intent(this, HaremDungeonChatActivity::class.java).putExtra("roomId", roomId))
        // This screen closes, so going back from the chat does not return here.
        finish()
    }

    companion object {
        const val EXTRA_HA_AI_IDS = "extra_ha_ai_ids"
        const val EXTRA_HA_AI_NAMES = "extra_ha_ai_names"
        const val EXTRA_HA_AI_AVATARS = "extra_ha_ai_avatars"
        const val EXTRA_HA_AI_INTIMACY = "extra_ha_ai_intimacy"
        private const val ACTOR_USER = "USER"
        /**
         * Milliseconds to wait for an interstitial before leaving without it.
         */
        private const val EXIT_AD_FALLBACK_DELAY = 3000L
        private const val TOP_BAR_GAP_DP = 16
    }
}
