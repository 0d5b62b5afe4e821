/*
 * Lets the user bind a character to each role slot of a story and then start a plot chat. The
 * story id from the launching intent drives a detail request that fills the header and the role
 * list. Tapping a slot records its position and loads a pick list; the choice is written into that
 * slot. The enter button validates the bindings and runs the unlock flow. The chain then continues
 * through role selection and story entry, and ends by opening the chat room and closing this
 * screen.
 */
package com.prisavik.studio.ui.activity.square

import android.annotation.SuppressLint
import android.content.Intent
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.api.V5StoryRoleBinding
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.RoleList
import com.prisavik.studio.data.model.remote.square.StoryDetailData
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityCreatePlotChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.chat.PlotChatActivity
import com.prisavik.studio.ui.adapter.square.SceneAddRoleAdapter
import com.prisavik.studio.ui.dialog.chat.SpacesItemDecoration
import com.prisavik.studio.ui.dialog.square.AddRoleToSceneDialog
import com.prisavik.studio.viewmodel.square.CreateViewModel

class CreatePlotChatActivity : BaseActivity<ActivityCreatePlotChatBinding, CreateViewModel>() {
    /**
     * Holds the text "null" when the launching intent has no "storyId" extra, because the nullable
     * string's toString() is used; later steps filter that case out.
     */
    private var storyId: String? = null
    private var sceneAddRoleAdapter: SceneAddRoleAdapter? = null
    /**
     * Index of the role slot being edited, set by the slot click before the pick list loads; the
     * pick dialog's callback writes into this index.
     */
    private var currencyPosition: Int = -1

    /**
     * Latest story detail, whose role list the pick callback edits and whose unlocked flag feeds
     * the entry analytics.
     */
    private var currencyStoryDetailData : StoryDetailData? = null

    override fun getViewBinding(): ActivityCreatePlotChatBinding = ActivityCreatePlotChatBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<CreateViewModel> = CreateViewModel::class.java

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()

        // Each detail result replaces the stored detail and redraws the header and the role list.
        viewModel.storyDetailResult.observe(this) {

            currencyStoryDetailData = it

            binding.title.text = it.storyName.toString()
            GlideUtil.loadImage(this@CreatePlotChatActivity, it.coverUrl, binding.img)
            binding.plotDesc.text = it.description.toString()

            sceneAddRoleAdapter?.setData(it.roleList)

            sceneAddRoleAdapter?.notifyDataSetChanged()
        }

        // Second step of entering: only after role binding succeeds is the story entered; on
        // failure a retry toast is shown.
        viewModel.storySelectRolesResult.observe(this) {
            loadingDialog.dismiss()
            if (it) {
                viewModel.storyEnter(storyId.toString())
            }else{
                ToastUtil.showMessage("角色绑定失败，请重试")
            }
        }

        viewModel.storySelectRolesError.observe(this) {
            loadingDialog.dismiss()
        }

        // Final step: opens the chat room by the returned room id and finishes this screen, so
        // back does not return here.
        viewModel.storyEnterResult.observe(this) {
            val intent = Intent(this@CreatePlotChatActivity, PlotChatActivity::class.java)
            intent.putExtra("roomId", "${it.roomId}")
            startActivity(intent)
            finish()
        }

        viewModel.intimacyListResult.observe(this) {
            loadingDialog.dismiss()
            // 把用户自己放在可选列表的第一位
            it.add(0, AIDetailsData(id = App.userInfo.id.toInt(), aiName = App.userInfo.nickname))
            AddRoleToSceneDialog(this, it).apply {
                setTipListener(object : AddRoleToSceneDialog.TipListener {
                    override fun onItemClick(dataBean: AIDetailsData?, actorType: String?) {
                        // A null pick maps to id 0, which skips the de-duplication and clears the
                        // slot's id. For example, if the entry with id 7 fills slot 0 and is then
                        // picked for slot 2, slot 0 is emptied and slot 2 takes 7.
                        val actorAiId = dataBean?.id ?: 0
                        if (actorAiId != 0) {
                            // 同一个角色只能绑定到一个位置，清除其他位置上的相同绑定
                            currencyStoryDetailData?.roleList?.forEachIndexed { index, roleList ->
                                if (index != currencyPosition && roleList.actorAiId == actorAiId) {
                                    roleList.actorType = null
                                    roleList.actorAiId = 0
                                    roleList.actorDisplayName = null
                                    roleList.avatarUrl = null
                                }
                            }
                        }

                        // The chosen slot gets the actor type, id, name and avatar from the dialog
                        // pick.
                        currencyStoryDetailData?.roleList?.get(currencyPosition)?.actorType = actorType
                        currencyStoryDetailData?.roleList?.get(currencyPosition)?.actorAiId = actorAiId
                        currencyStoryDetailData?.roleList?.get(currencyPosition)?.actorDisplayName = dataBean?.aiName
                        currencyStoryDetailData?.roleList?.get(currencyPosition)?.avatarUrl = dataBean?.avatar

                        sceneAddRoleAdapter?.notifyDataSetChanged()
                    }

                })
            }.show()
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()

        storyId = intent.getStringExtra("storyId").toString()

        sceneAddRoleAdapter = SceneAddRoleAdapter(this@CreatePlotChatActivity)
        binding.roleRecyclerView.adapter = sceneAddRoleAdapter
        binding.roleRecyclerView.layoutManager = LinearLayoutManager(this@CreatePlotChatActivity, LinearLayoutManager.VERTICAL, false)
        // 12 dp converted to pixels for this screen's density is the horizontal gap between rows;
        // the vertical gap is 0.
        val horizontalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        val verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        binding.roleRecyclerView.addItemDecoration(SpacesItemDecoration(horizontalSpacing, verticalSpacing))

        // Starts the detail load that fills the header and role slots through the detail observer.
        viewModel.storyDetail(storyId.toString())

        viewModel.behaviorAdd(
            BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.value, "other", "userInto", "创建剧情页面", BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.desc, BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.desc, "剧情创建页展示", "首页", ""
        )

        FontManager.applyFont(binding.plotDesc)
        FontManager.applyFont(binding.plotTitle, 2)
        FontManager.applyFont(binding.title, 2)

    }

    override fun initClick() {
        super.initClick()

        binding.back.setOnClickListener {
            finish()
        }

        sceneAddRoleAdapter?.setOnItemClickListener(object : SceneAddRoleAdapter.OnItemClickListener {
            override fun onItemClick(
                view: View?,
                position: Int,
                dataBean: RoleList
            ) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.value, "other", "userClick", "创建剧情页面", BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.desc, BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.desc, "点击加入角色按钮", "首页", ""
                )

                // The position must be stored before the list request, because the list result's
                // callback reads it.
                currencyPosition = position
                loadingDialog.show()
                viewModel.intimacyList("", null)
            }
        })

        binding.intoPlot.setOnClickListener {
            // Entry stops here unless the role bindings pass validation, so no unlock is attempted
            // for an incomplete cast.
            if (!createPlotChatDetermination()) return@setOnClickListener
            val isUnlocked = currencyStoryDetailData?.unlocked == true

            viewModel.behaviorAdd(
                BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.value,
                "other",
                "userClick",
                "创建剧情页面",
                BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.desc,
                BehaviorTrigger.AI_CREATE_PLOT_CHAT_EVENT.desc,
                if (isUnlocked) "已解锁进入剧情" else "未解锁进入剧情",
                "首页",
                ""
            )

            // The story id is passed only when it is not blank and not the text "null"; the grant
            // from the callback drives role binding.
            V5UnlockManager.unlock(
                this,
                V5UnlockPoint.AI_V5_SQUARE_STORY,
                null,
                storyId?.takeIf { it.isNotBlank() && it != "null" },
                AdTrigger.AI_CREATE_PLOT_UNLOCK.value,
            ) { unlockGrant ->
                createPlotChat(unlockGrant)
            }
        }
    }

    /**
     * Counts slots that have an actor type. It returns true only when at least two are filled and
     * one of them has type "USER". For example, two filled slots without "USER" gives a toast
     * saying the user is not chosen, and one filled slot gives a toast asking for at least two
     * roles.
     */
    private fun createPlotChatDetermination(): Boolean {
        // 已选择身份的角色
        val roleIds = sceneAddRoleAdapter?.dataBean
            ?.filter { it.actorType.isNullOrEmpty().not() }
            ?: emptyList()

        if (roleIds.size > 1) {
            for (roleId in roleIds) {
                if (roleId.actorType == "USER") {
                    return true
                }
            }
            ToastUtil.showMessage("未选择用户自己")
            return false
        }else {
            ToastUtil.showMessage("至少选择2个角色")
            return false
        }
    }

    /**
     * Checks the unlock grant and the story id, then sends the role bindings. The result returns
     * through the role-selection observer.
     */
    private fun createPlotChat(unlockGrant: UnlockGrant) {
        if (unlockGrant.operationId.isBlank()) {
            ToastUtil.showMessage("解锁信息已失效，请退出重进")
            return
        }
        // A missing, non-numeric or "null" id becomes 0 and is rejected with the positive-id check
        // below.
        val storyIdLong = storyId?.toLongOrNull()
        val safeStoryId = storyIdLong ?: 0L
        if (safeStoryId <= 0L) {
            ToastUtil.showMessage("剧情信息加载失败，请稍后重试")
            return
        }

        // 角色绑定列表
        val roleIds = sceneAddRoleAdapter?.dataBean
            ?.filter { it.actorType.isNullOrEmpty().not() }
            ?.map { source ->
                V5StoryRoleBinding(
                    roleId = source.roleId,
                    actorType = source.actorType.toString(),
                    actorAiId = source.actorAiId
                )
            } ?: emptyList()
        loadingDialog.show()
        // The grant's resource id is used when not blank; otherwise the story id text, such as
        // "42", is sent instead.
        viewModel.storySelectRoles(
            operationId = unlockGrant.operationId,
            resourceId = unlockGrant.resourceId.takeIf { it.isNotBlank() } ?: safeStoryId.toString(),
            storyId = safeStoryId,
            roleBindingList = roleIds,
            selectSource = "STORY"
        )
    }

}
