/*
 * Lets the user fill one role slot when type is 0, or two slots for any other type, for a
 * multi-role scene. The slots start from the scene's existing chats. Tapping a slot opens
 * AddAIPeopleDialog. Its sure callback reaches lookAds, which stores a Chats entry in that slot,
 * rewrites dataBean.chats, loads the avatar and rechecks the confirm button. tipListener is read
 * inside onCreate to place the ad view, so it has to be set before the dialog is first shown for
 * that step to happen. Opening a slot also asks the host to refresh the role list, and the fresh
 * list returns through onRoleListUpdated.
 */
package com.prisavik.studio.ui.dialog.square

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.Chats
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.ui.dialog.scene.AddAIPeopleDialog

class SelectRoleDialog(
    context: Context,
    var dataBean: MultiSceneData,
    var aIListData: List<AIDetailsData>,
    var type: Int,
    private val onRequestRoleList: (() -> Unit)? = null
) : Dialog(context, R.style.FullScreenDialog) {

    private companion object {
        // 防止短时间内重复触发角色列表请求
        const val ROLE_LIST_REQUEST_INTERVAL = 1000L
    }

    private var titleTextView: TextView? = null
    private var role1: ImageView? = null
    private var role2: ImageView? = null
    private var closeButton: ImageView? = null
    private var sureButton: TextView? = null
    private var nativeAdView: FrameLayout? = null
    private var roleCard2: CardView? = null

    private var selectedChat1: Chats? = null
    private var selectedChat2: Chats? = null
    private var tipListener: TipListener? = null
    private var addAIPeopleDialog: AddAIPeopleDialog? = null

    /**
     * Starting at zero means the first request always passes the interval check.
     */
    private var lastRoleListRequestTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_role)
        titleTextView = findViewById(R.id.title)
        role1 = findViewById(R.id.role1)
        role2 = findViewById(R.id.role2)
        sureButton = findViewById(R.id.sure)
        closeButton = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        roleCard2 = findViewById(R.id.roleCard2)
        init()
    }

    private fun init() {

        if (type == 0) {
            roleCard2?.visibility = View.GONE
        } else {
            roleCard2?.visibility = View.VISIBLE
        }

        val chats = dataBean.chats
        selectedChat1 = chats?.getOrNull(0)
        selectedChat2 = chats?.getOrNull(1)

        if (chats != null && chats.size == 2) {
            // These non-null assertions rely on the layout containing both role views.
            GlideUtil.loadImage(context, chats[0].avatar, role1!!)
            GlideUtil.loadImage(context, chats[1].avatar, role2!!)
        } else if (chats != null && chats.size == 1) {
            GlideUtil.loadImage(context, chats[0].avatar, role1!!)
        }

        tipListener?.showNativeAdView(nativeAdView)

        closeButton?.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        sureButton?.setOnClickListener {
            dismiss()
            tipListener?.sure(dataBean)
        }
        role1?.setOnClickListener {
            showAddAIPeopleDialog(type, 0)
        }
        role2?.setOnClickListener {
            showAddAIPeopleDialog(type, 1)
        }

        updateSureState()
    }

    private fun updateSureState() {
        val currentChats = listOf(selectedChat1, selectedChat2)
        // Example: selectedChat1 has aiId 5 and selectedChat2 is null. With type 0, take(1) keeps
        // only slot one, so confirm is enabled. With type 1 both slots count, so confirm is
        // disabled at alpha 0.5. A null aiId is treated as 0 and fails the check.
        val requiredChatCount = if (type == 0) 1 else 2
        val isAllAIIdValid = currentChats
            .take(requiredChatCount)
            .all { (it?.aiId ?: 0) > 0 }
        sureButton?.apply {
            isEnabled = isAllAIIdValid
            alpha = if (isAllAIIdValid) 1.0f else 0.5f
        }
    }


    fun lookAds(dataBean2: AIDetailsData?, position: Int) {
        // A newly picked role gets id "0". Every other field comes from the picked entry and is
        // null when dataBean2 is null.
        val chat = Chats(
            id = "0",
            aiId = dataBean2?.id,
            aiName = dataBean2?.aiName,
            avatar = dataBean2?.avatar,
            prompt = dataBean2?.prompt,
            introduction = dataBean2?.introduction
        )
        if (position == 0) {
            selectedChat1 = chat
        } else {
            selectedChat2 = chat
        }

        val requiredChatCount = if (type == 0) 1 else 2
        // filterNotNull runs before take. So when type is 0 and only slot two is filled, slot
        // two's chat becomes the single stored entry.
        val chatList = listOf(selectedChat1, selectedChat2)
            .filterNotNull()
            .take(requiredChatCount)
            .toMutableList()
        dataBean.chats = chatList

        // Dismissing fires the dismiss listener, which clears addAIPeopleDialog.
        addAIPeopleDialog?.dismiss()

        tipListener?.role(dataBean2, position)

        if (position == 0) {
            GlideUtil.loadImage(context, dataBean2?.avatar, role1!!)
        } else {
            GlideUtil.loadImage(context, dataBean2?.avatar, role2!!)
        }

        updateSureState()
    }

    fun showAddAIPeopleDialog(type: Int, position: Int) {
        val aiId1 = dataBean.chats?.getOrNull(0)?.aiId?: 0
        val aiId2 = dataBean.chats?.getOrNull(1)?.aiId?: 0
        val scene=dataBean.sceneType.toString().dropLast(2)
        addAIPeopleDialog = AddAIPeopleDialog(
            context,
            aIListData, aiId1, aiId2, scene
        )
        addAIPeopleDialog?.setTipListener(object: AddAIPeopleDialog.TipListener {
            override fun lookAds(dataBean: AIDetailsData?) {
                // The ad path only passes the entry and slot index on to the host. By contrast,
                // sure fills the slot directly through this dialog's lookAds.
                tipListener?.lookAds(dataBean, position)
            }

            override fun sure(dataBean2: AIDetailsData?) {
                this@SelectRoleDialog.lookAds(dataBean2, position)
            }

        })
        addAIPeopleDialog?.setOnDismissListener {
            addAIPeopleDialog = null
        }
        addAIPeopleDialog?.show()

        // The request is sent after the picker is shown, so the list it is showing can be replaced
        // through onRoleListUpdated.
        requestLatestRoleList()
    }

    private fun requestLatestRoleList() {
        val requestAction = onRequestRoleList ?: return
        val now = System.currentTimeMillis()
        // An empty list skips the throttle. Otherwise, requests at 5000 ms and 5600 ms send only
        // the first, because 600 is less than 1000, while a request at 6000 ms is sent.
        if (aIListData.isEmpty() || now - lastRoleListRequestTime >= ROLE_LIST_REQUEST_INTERVAL) {
            lastRoleListRequestTime = now
            requestAction.invoke()
        }
    }

    fun onRoleListUpdated(list: List<AIDetailsData>?) {
        // A null result leaves the current list and the open picker unchanged.
        if (list == null) {
            return
        }
        aIListData = list
        addAIPeopleDialog?.updateData(list)
    }


    fun setTipListener(listener: TipListener) {
        this.tipListener = listener
    }

    interface TipListener {
        fun showNativeAdView(nativeAdViewChat: FrameLayout?)
        fun role(dataBean: AIDetailsData?, position: Int)
        fun lookAds(dataBean: AIDetailsData?, position: Int)
        fun sure(dataBean: MultiSceneData)
        fun close()
    }
}
