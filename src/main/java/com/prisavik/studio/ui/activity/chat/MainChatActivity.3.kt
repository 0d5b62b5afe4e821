package com.prisavik.studio.ui.activity.chat

import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.extensions.dpToPx
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.ui.adapter.chat.InspirationSuggestionAdapter
import com.prisavik.studio.ui.adapter.chat.MainChatAdapter
import com.prisavik.studio.viewmodel.chat.ChatViewModel

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {
    private var mainChatAdapter: MainChatAdapter? = null
    private lateinit var aiAdConfigId: String
    private var giftConfigList: GiftConfigData? = null
    private var inspirationAdapter: InspirationSuggestionAdapter? = null

    // 新手引导点击范围
    private var guideHoleRect: RectF? = null

    companion object

    override fun initData() {
        super.initData()
        // A missing extra becomes an empty id, which is still passed to the requests below.
        aiAdConfigId = intent.getStringExtra("aiAdConfigId") ?: ""
        mainChatAdapter = MainChatAdapter(this, 1)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = mainChatAdapter

        // 监听键盘弹出，滚动到最后一项
        binding.recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                // 键盘弹出：RecyclerView 底部上移，滚动到最后一项
                binding.recyclerView.post {
                    // Posting reads the item count after the resize layout. An empty list is not
                    // scrolled.
                    val itemCount = mainChatAdapter?.itemCount ?: 0
                    if (itemCount > 0) {
                        binding.recyclerView.scrollToPosition(itemCount - 1)
                    }
                }
            }
        }

        // 保存底部 input 区域原始 margin
        val inputParams = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams

        // The original margins are read once, before the listener, so each insets pass adds to the
        // layout value instead of piling onto the previous pass.
        val marginBottom = inputParams.bottomMargin
        val topLayoutParams = binding.topLayout.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = topLayoutParams.topMargin
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Every insets change, including the keyboard opening or closing, closes the bottom
            // menu and the inspiration panel.
            binding.bottomMenu.visibility = View.GONE
            binding.inspiration.setImageResource(R.drawable.ic_more_send)
            binding.inspirationLayout.visibility = View.GONE
            updateMoreMenuIcon()
            // 计算需要额外位移的距离
            val offset = if (ime > bars.bottom) (ime - bars.bottom) else 0

            // 更新绝对定位元素的 margin
            val inputLP = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams
            inputLP.bottomMargin = marginBottom + offset
            binding.bottomInputLayout.layoutParams = inputLP

            // 只处理左右和底部 padding
            v.setPadding(bars.left, 0, bars.right, bars.bottom)

            // 更新 binding.topLayout 的 margin（不覆盖原始值）
            val topLp = binding.topLayout.layoutParams as ViewGroup.MarginLayoutParams
            topLp.topMargin = topMargin + bars.top
            binding.topLayout.layoutParams = topLp
            insets
        }
        viewModel.getAiAdConfig(aiAdConfigId)
        // 查询未完成数量
        viewModel.getUndoneCount(aiAdConfigId)
        // 请求自定义角色列表
        requestCustomRoleListIfNeeded()

        // 推荐问题列表adapter
        inspirationAdapter = InspirationSuggestionAdapter(
            listener = { item ->
                sendMessageDirectly(item)
                // 点击推荐之后，隐藏推荐布局
                binding.inspirationLayout.visibility = View.GONE
                // 重置推荐标签
                binding.inspiration.setImageResource(R.drawable.ic_more_send)
            }
        )
        binding.inspirationRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.inspirationRecyclerView.adapter = inspirationAdapter
        // 设置热度和输入框字体
        FontManager.applyFont(binding.hotNum)
        FontManager.applyFont(binding.messageInput)
        // 礼物配置列表接口
        viewModel.giftConfigList()

        // 每日首次进入时显示聊天模型引导
        showChatModelDialogOnFirstEnter()
    }

    /**
     * 每日首次进入时显示聊天模型引导
     */
    private fun showChatModelDialogOnFirstEnter() {
        // VIP and normal users have separate keys, so a change of status can show the guide again
        // that day.
        val guideKey = if (App.isVIP()) "chat_model_guide_shown_date_vip" else "chat_model_guide_shown_date_normal"
        // 已显示过聊天模型引导则直接返回
        if (isGuideShownToday(guideKey)) {
            return
        }

        // 使用post确保在视图完全渲染后再显示引导，避免view为gone或未布局时显示异常
        binding.root.post {
            // 重新检查并显示
            if (!isFinishing && !isDestroyed) {
                showChangeModelGuideIfNeeded(guideKey)
            }
        }
    }

    /**
     * 显示聊天模型选择弹窗（仅在当天首次进入时提示一次）
     */
    private fun showChatModelGuideDialogOnce() {

        val guideKey = "chat_model_dialog_shown_date"
        if (isGuideShownToday(guideKey)) {
            return
        }
        // The date is saved before the dialog opens, so dismissing it still counts as shown.
        SpUtil.putString(this, guideKey, todayDate())
        showChatModelGuideDialog()
    }

    private fun showChangeModelGuideIfNeeded(guideKey: String) {

        // This runs after a post, so the check is repeated before showing.
        if (isGuideShownToday(guideKey)) {
            return
        }

        // 先设置为不可见但占位
        binding.guideLayout.visibility = View.INVISIBLE

        binding.guideLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 先获取 changeModel2 的位置
                val changeModel2 = binding.changeModel2
                // 等待布局完成
                if (binding.guideLayout.height > 0 && changeModel2.height > 0) {
                    // Layout may pass several times before both views have a size. The listener is
                    // removed only once both heights are set, so the guide is placed once.
                    binding.guideLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // If the activity is closing, nothing is shown and no date is saved, so the
                    // guide can appear on a later entry.
                    if (isFinishing || isDestroyed) return

                    // 使用 getLocationInWindow 获取绝对位置（相对于窗口）
                    val changeModel2Location = IntArray(2)
                    changeModel2.getLocationInWindow(changeModel2Location)
                    val guideLayoutLocation = IntArray(2)
                    binding.guideLayout.getLocationInWindow(guideLayoutLocation)

                    // 计算 changeModel2 在 guideLayout 中的相对位置
                    val holeX = (changeModel2Location[0] - guideLayoutLocation[0]).toFloat() + changeModel2.width / 2f
                    val holeY = (changeModel2Location[1] - guideLayoutLocation[1]).toFloat() + changeModel2.height / 2f
                    // The radius covers the longer side plus 8dp of slack. For example, a 40x24 px
                    // view gives 20 px plus 8dp, a square hole centred on the view.
                    val holeRadius = maxOf(changeModel2.width, changeModel2.height) / 2f + dpToPx(8)

                    // 设置镂空区域 - changeModel2 的整个范围都可点击
                    val clickableRect = RectF(
                        holeX - holeRadius,
                        holeY - holeRadius,
                        holeX + holeRadius,
                        holeY + holeRadius
                    )
                    binding.guideMask.setHole(clickableRect)
                    guideHoleRect = clickableRect

                    // 设置 guideText 位置在 changeModel2 的正上方
                    val guideText = binding.guideText
                    guideText.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED)
                    val params = guideText.layoutParams as FrameLayout.LayoutParams
                    // The margins below are measured from the bottom-left corner, so this gravity
                    // must stay.
                    params.gravity = Gravity.START or Gravity.BOTTOM
                    params.leftMargin = (holeX - dpToPx(20)).toInt()
                    // 使用从底部计算的距离，避免键盘弹出导致布局变化
                    // 获取当前 guideLayout 的高度（可能因键盘弹出而变化）
                    val currentGuideLayoutHeight = binding.guideLayout.height
                    // 计算从底部到镂空区域顶部的距离，加上间距
                    val distanceFromBottom = currentGuideLayoutHeight - clickableRect.top
                    // The text is placed from the bottom edge, so it sits 8dp above the hole's
                    // top. For example, a 2000 px layout with hole top 1700 gives 300 px plus 8dp.
                    params.bottomMargin = distanceFromBottom.toInt() + dpToPx(8)
                    guideText.layoutParams = params

                    // 显示遮罩
                    binding.guideLayout.visibility = View.VISIBLE

                    // 保存显示日期，避免再次弹出
                    SpUtil.putString(this@MainChatActivity, guideKey, todayDate())
                }
            }
        })
    }
}
