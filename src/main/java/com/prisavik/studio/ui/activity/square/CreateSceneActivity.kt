/*
 * Lets the user build a multi-role scene from a vertical list of roles, shown beside a horizontal
 * strip of the roles picked so far. Role data comes from the view model's intimacy list, and each
 * tap in the role list adds or removes that role in the strip. The create button needs a
 * description and at least two picked roles, then runs V5UnlockManager's unlock flow, and only a
 * granted operation id lets the create request go out. On success it stores the scene and room ids
 * in SquareFragment's static fields, opens GroupChatActivity with the room id and closes itself.
 */
package com.prisavik.studio.ui.activity.square

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityCreateSceneBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.chat.GroupChatActivity
import com.prisavik.studio.ui.adapter.square.SceneRoleAdapter
import com.prisavik.studio.ui.adapter.square.SelectRoleAdapter
import com.prisavik.studio.ui.dialog.chat.SpacesItemDecoration
import com.prisavik.studio.ui.fragment.square.SquareFragment
import com.prisavik.studio.viewmodel.square.CreateViewModel
import java.io.Serializable

class CreateSceneActivity : BaseActivity<ActivityCreateSceneBinding, CreateViewModel>() {
    /**
     * Both adapters are null until initData runs, so every use goes through ?. and does nothing
     * before then.
     */
    private var sceneRoleAdapter: SceneRoleAdapter? = null
    private var selectRoleAdapter: SelectRoleAdapter? = null

    override fun getViewBinding()= ActivityCreateSceneBinding.inflate(layoutInflater)

    override fun getViewModelClass()=CreateViewModel::class.java


    override fun initObserver() {
        super.initObserver()
        // Each new role list replaces the adapter's data and redraws the whole list.
        viewModel.intimacyListResult.observe(this) {
            sceneRoleAdapter?.setData(it)
            sceneRoleAdapter?.notifyDataSetChanged()
        }

        viewModel.multiSceneCreateResult.observe(this) {
            // Closes the loading dialog that the create button's unlock callback opened just
            // before sending the request.
            loadingDialog.dismiss()
            // The ids are written to SquareFragment's static fields before GroupChatActivity
            // starts.
            SquareFragment.SceneId = it.sceneId
            SquareFragment.RoomId = it.roomId
            val context: Context = this
            // The room id is turned into a String, so only the String branch of the when below
            // matches for this extra.
            val extra: Pair<String, Any?> = "roomId" to it.roomId.toString()
            val intent = Intent(context, GroupChatActivity::class.java)
            val key = extra.first
            // Put the extra with the putExtra overload matching its runtime type
            when (val value = extra.second) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
            context.startActivity(intent)
            // Finishing here means leaving the group chat does not return to this screen.
            finish()
        }

        // On failure the screen stays open with its inputs kept, and pressing the button again
        // repeats the unlock flow.
        viewModel.multiSceneCreateError.observe(this) {
            loadingDialog.dismiss()
            ToastUtil.showMessage("创建失败，请稍后重试")
        }
    }

    override fun initData() {
        super.initData()
        sceneRoleAdapter=SceneRoleAdapter(this)
        binding.roleRecyclerView.adapter=sceneRoleAdapter
        val layoutManager= LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        binding.roleRecyclerView.layoutManager=layoutManager

        selectRoleAdapter= SelectRoleAdapter(this)
        binding.selectRecyclerView.adapter=selectRoleAdapter
        val linearLayoutManager=LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false)
        binding.selectRecyclerView.layoutManager=linearLayoutManager
        // Converts dp to pixels for the strip's item spacing, cut down by toInt. For example, at
        // density 2.0 the 8 dp gap gives 16 px, and the 0 dp top gives 0 px.
        val topDp=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0f,resources.displayMetrics).toInt()
        val leftDp=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8f,resources.displayMetrics).toInt()
        binding.selectRecyclerView.addItemDecoration(SpacesItemDecoration(topDp,leftDp))

        // The result comes back through intimacyListResult, which initObserver hands to
        // sceneRoleAdapter.
        viewModel.intimacyList("",null)
        viewModel.behaviorAdd(BehaviorTrigger.AI_CREATE_MULTI_CHAT_EVENT.value,"other","userInto","创建多人场景",BehaviorTrigger.AI_CREATE_MULTI_CHAT_EVENT.desc,BehaviorTrigger.AI_CREATE_MULTI_CHAT_EVENT.desc,"创建场景页面展示","首页","")
        FontManager.applyFont(binding.title, 2)
    }

    /**
     * 设置点击事件
     * */
    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener {
            finish()
        }

        // sceneRoleAdapter is created in initData. If this ran first, the ?. call would skip it
        // and no listener would be attached.
        sceneRoleAdapter?.setOnItemClickListener(object : SceneRoleAdapter.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?) {
                if (dataBean != null) {
                    // A tap is read as a select when the adapter's selectedPositions holds the
                    // position, and then the data is appended to the strip. Otherwise it is
                    // removed.
                    val isSelect=sceneRoleAdapter?.selectedPositions?.contains(position)?:false
                    selectRoleAdapter?.dataBean?.let {
                        if (isSelect){
                            it.add(dataBean)
                        }else{
                            it.remove(dataBean)
                        }
                        selectRoleAdapter?.notifyDataSetChanged()
                    }
                }
            }

        })

        binding.button.setOnClickListener {
            if (binding.sceneDesc.text.isNullOrBlank()) {
                ToastUtil.showMessage("请输入场景描述")
                return@setOnClickListener
            }
            // The ids are only counted here. For example, with one role picked the size is 1 and
            // the toast stops the request.
            val selectedIds = selectRoleAdapter?.dataBean?.map { it.id }?.map { it.toString() } ?: emptyList()
            if (selectedIds.size < 2) {
                ToastUtil.showMessage("请选择角色")
                return@setOnClickListener
            }

            V5UnlockManager.unlock(this, V5UnlockPoint.AI_V5_MULTI_SCENE_CREATE, null, null, AdTrigger.AI_CREATE_SCENE_UNLOCK.value) { grant ->
                if (grant.operationId.isBlank()) {
                    ToastUtil.showMessage("解锁信息已失效，请退出重进")
                    return@unlock
                }
                viewModel.behaviorAdd(BehaviorTrigger.AI_CREATE_MULTI_CHAT_EVENT.value,"other","other","创建多人场景",BehaviorTrigger.AI_CREATE_MULTI_CHAT_EVENT.desc,BehaviorTrigger.AI_CREATE_MULTI_CHAT_EVENT.desc,"场景创建成功","首页","")
                // The ids are computed again inside the callback, in their raw type, and sent
                // along with the grant's operation and resource ids.
                val selectedIds = selectRoleAdapter?.dataBean?.map { it.id } ?: emptyList()
                loadingDialog.show()
                viewModel.multiSceneCreate(binding.sceneDesc.text.toString(), selectedIds, grant.operationId, grant.resourceId)
            }
        }
    }

    companion object {
        private const val TASK_TYPE_CUSTOM_SCENE = "CUSTOM_SCENE"
    }
}
