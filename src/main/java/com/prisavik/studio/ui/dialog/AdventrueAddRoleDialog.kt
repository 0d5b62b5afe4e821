/*
 * Shows a full-screen picker where the user builds an adventure team from AI roles and friends,
 * with one RecyclerView switching between two selection adapters. init wires the views, gives each
 * adapter its preselected ids and maximum, shows the current empty state, then loadData fetches
 * both lists at the same time and refreshes whichever tab is visible. The confirm button checks
 * the selected counts against each side's required/limit rules and reports through
 * tipListener.onConfirm. Dismissing without a successful confirm calls close instead. When the
 * friends tab has no entries, confirm and the empty tip open InviteActivity.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.IntimacyConfigUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.activity.InviteUserData
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.repository.MomentRepository
import com.prisavik.studio.data.repository.SignRepository
import com.prisavik.studio.ui.activity.InviteActivity
import com.prisavik.studio.ui.adapter.role.AdventureSelectAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The preselected ids restore earlier choices, and each required/limit pair sets the adapter's
 * maximum selection and the rules in checkSelectCount.
 */
class AdventrueAddRoleDialog(
    context: Context,
    private val selectedRoleIds: List<String> = emptyList(),
    private val selectedFriendIds: List<String> = emptyList(),
    private val aiRequired: Boolean = false,
    private val aiLimit: Int = 0,
    private val friendRequired: Boolean = false,
    private val friendLimit: Int = 0
) : Dialog(context, R.style.FullScreenDialog) {

    /**
     * close is called from dismiss whenever hasConfirmed is still false, so callers hear about
     * both a confirmed and an abandoned selection.
     */
    interface TipListener {
        fun onConfirm(roles: List<AIDetailsData>, friends: List<InviteUserData>)
        fun close()
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var roleIv: ImageView
    private lateinit var friendIv: ImageView
    private lateinit var emptyLl: View
    private lateinit var emptyTip: TextView
    private lateinit var roleEmptyTip: TextView
    private lateinit var btnConfirm: TextView

    private var currentTab = 0 // 0=AI角色, 1=好友

    /**
     * Role rows use a subtitle built from the intimacy level, while friend rows have no subtitle.
     */
    private val roleAdapter by lazy {
        AdventureSelectAdapter<AIDetailsData>(
            context, R.layout.item_friend_add_role,
            idSelector = { it.id.toString() },
            iconSelector = { it.avatar },
            nameSelector = { it.aiName },
            subTitleSelector = { buildIntimacyText(it.intimacyValue) }
        )
    }

    private val friendAdapter by lazy {
        AdventureSelectAdapter<InviteUserData>(
            context, R.layout.item_add_role,
            idSelector = { it.userId.toString() },
            iconSelector = { it.avatar },
            nameSelector = { it.nickname }
        )
    }

    /**
     * SupervisorJob keeps one failed load from cancelling the other, and the Main dispatcher lets
     * loaded results reach the adapters on the UI thread.
     */
    private val dialogScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set just before onConfirm so that the dismiss that follows skips close.
     */
    private var hasConfirmed = false

    var tipListener: TipListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_adventrue_add_role)
        init()
    }

    private fun init() {
        recyclerView = findViewById(R.id.recyclerView)
        roleIv = findViewById(R.id.role_iv)
        friendIv = findViewById(R.id.friend_iv)
        emptyLl = findViewById(R.id.empty_ll)
        emptyTip = findViewById(R.id.emptyTip)
        roleEmptyTip = findViewById(R.id.roleEmptyTip)
        btnConfirm = findViewById(R.id.btnConfirm)

        recyclerView.layoutManager = LinearLayoutManager(context)

        // Selections are seeded before any data is loaded.
        roleAdapter.setSelectedIds(selectedRoleIds)
        friendAdapter.setSelectedIds(selectedFriendIds)

        roleAdapter.setMaxSelect(aiLimit)
        friendAdapter.setMaxSelect(friendLimit)
        roleAdapter.setOnSelectLimitListener { limit ->
            ToastUtil.showMessage(limitTip(limit, aiRequired, "AI角色"))
        }
        friendAdapter.setOnSelectLimitListener { limit ->
            ToastUtil.showMessage(limitTip(limit, friendRequired, "好友"))
        }
        roleIv.setOnClickListener { switchTab(0) }
        friendIv.setOnClickListener { switchTab(1) }

        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        emptyTip.setOnClickListener {
            dismiss()
            context.startActivity(Intent(context, InviteActivity::class.java))
        }
        btnConfirm.setOnClickListener { onConfirmClick() }

        // Showing the empty state before loading gives the user an immediate layout, and each
        // finished load refreshes it again.
        updateList()
        loadData()
    }

    private fun onConfirmClick() {
        // On the empty friends tab, the button reads as an invite action, so pressing it leaves
        // for InviteActivity instead of validating.
        if (isFriendEmpty()) {
            dismiss()
            context.startActivity(Intent(context, InviteActivity::class.java))
            return
        }
        val roles = roleAdapter.getSelectedItems()
        val friends = friendAdapter.getSelectedItems()
        // This redirect also fires from the role tab when friends are required but none have been
        // loaded.
        if (friendRequired && friendAdapter.itemCount == 0) {
            dismiss()
            context.startActivity(Intent(context, InviteActivity::class.java))
            return
        }
        if (roles.isEmpty() && friends.isEmpty()) {
            ToastUtil.showMessage("请先选择伙伴")
            return
        }
        // Roles are checked before friends, so only the first failing rule shows a toast.
        if (!checkSelectCount(roles.size, aiRequired, aiLimit, "AI角色")) return
        if (!checkSelectCount(friends.size, friendRequired, friendLimit, "好友")) return
        hasConfirmed = true
        tipListener?.onConfirm(roles, friends)
        dismiss()
    }

    private fun limitTip(limit: Int, required: Boolean, type: String): String {
        return "请选择${limit} 位${type} 组成冒险小队~"
    }

    /**
     * Returns true when the count is acceptable. For example, with required and limit 3 the count
     * must be exactly 3, so 2 fails. With required and limit 0, any count of at least 1 passes.
     * With optional and limit 2, a count of 3 fails but 0 passes. With optional and limit 0, every
     * count passes.
     */
    private fun checkSelectCount(count: Int, required: Boolean, limit: Int, type: String): Boolean {
        if (required && limit > 0) {
            if (count != limit) {
                ToastUtil.showMessage("请选择${limit} 位${type} 组成冒险小队~")
                return false
            }
        } else if (required && count == 0) {
            ToastUtil.showMessage("请选择${limit} 位${type} 组成冒险小队~")
            return false
        } else if (!required && limit > 0 && count > limit) {
            ToastUtil.showMessage("请选择${limit} 位${type} 组成冒险小队~")
            return false
        }
        return true
    }

    /**
     * Returns true only on the friends tab, which keeps the invite redirect from firing while
     * roles are shown.
     */
    private fun isFriendEmpty(): Boolean {
        return currentTab == 1 && friendAdapter.itemCount == 0
    }

    private fun switchTab(tab: Int) {
        if (currentTab == tab) return
        currentTab = tab
        roleIv.setImageResource(if (tab == 0) R.drawable.ic_adventrue_select_role_true else R.drawable.ic_adventrue_select_role)
        friendIv.setImageResource(if (tab == 1) R.drawable.ic_adventrue_select_friend_true else R.drawable.ic_adventrue_select_friend)
        updateList()
    }

    /**
     * The role tab uses roleEmptyTip and the friend tab uses emptyLl, and each branch hides the
     * other's placeholder. The button label is refreshed on every call because it depends on the
     * tab and the friend count.
     */
    private fun updateList() {
        if (currentTab == 0) {
            recyclerView.adapter = roleAdapter
            val isEmpty = roleAdapter.itemCount == 0
            recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
            roleEmptyTip.visibility = if (isEmpty) View.VISIBLE else View.GONE
            emptyLl.visibility = View.GONE
        } else {
            recyclerView.adapter = friendAdapter
            val isEmpty = friendAdapter.itemCount == 0
            recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
            roleEmptyTip.visibility = View.GONE
            emptyLl.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
        updateConfirmButton()
    }

    private fun updateConfirmButton() {
        btnConfirm.text = if (isFriendEmpty()) "立即邀请" else "确定选择"
    }

    private fun loadData() {
        // Each load catches its own failure, which leaves that adapter with whatever data it had.
        // The list is still refreshed if its tab is showing, while the other tab picks up new data
        // on the next switchTab.
        dialogScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    MomentRepository().singleUnlockedRoles()
                }
                roleAdapter.setData(result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only refreshes when the role tab is current, so the views showing friends are left
            // alone.
            if (currentTab == 0) updateList()
        }
        dialogScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    SignRepository().inviteFriends()
                }
                friendAdapter.setData(result.friends)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (currentTab == 1) updateList()
        }
    }

    /**
     * If the config for the value has a non-empty name, the text shows that name after "LV.";
     * otherwise it shows the raw number, such as 120.
     */
    private fun buildIntimacyText(intimacyValue: Int): String {
        val intimacyConfig = IntimacyConfigUtil.getIntimacyConfig(intimacyValue)
        val levelName = intimacyConfig?.name
        return if (levelName.isNullOrEmpty()) {
            "亲密度：$intimacyValue"
        } else {
            "亲密度：LV.${levelName}"
        }
    }

    override fun dismiss() {
        // The scope is cancelled first so that unfinished loads stop before the dialog goes away.
        // Any later launch on this scope will not run.
        dialogScope.cancel()
        super.dismiss()
        if (!hasConfirmed) {
            tipListener?.close()
        }
    }
}
