/*
 * Base screen that builds the ViewBinding and the ViewModel, then runs initObserver, initData and
 * initClick in that order and applies the regular font to the whole layout. It observes the
 * ViewModel's apiException. Code 520 opens the low-coin dialog, which leads to the coin package
 * dialog and then VipPayActivity. Other 5xx codes show a toast. It also offers the loading dialog,
 * status-bar inset helpers and a boxId lookup.
 */
package com.prisavik.studio.common.base

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.DeviceIDManager
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.dialog.AiTipDialogNativeAdDelegate
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog

/**
 * Activity 基类：ViewBinding + ViewModel，统一加载弹窗、状态栏适配与接口异常处理
 */
abstract class BaseActivity<VB : ViewBinding, VM : BaseViewModel> : FragmentActivity() {

    /**
     * Assigned in onCreate before setContentView; reading it earlier throws.
     */
    lateinit var binding: VB

    // Read both as viewModel and getViewModel(), loadingDialog and getLoadingDialog().
    @get:JvmName("viewModelValue")
    lateinit var viewModel: VM
        protected set

    fun getViewModel(): VM = viewModel

    @get:JvmName("loadingDialogValue")
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }

    fun getLoadingDialog(): LoadingDialog = loadingDialog

    /** 后台 WebView，首次读取时创建 */
    val bgWebView: WebView? by lazy { WebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViewBinding()
        setContentView(binding.root)
        // The provider keeps one instance per Activity across configuration changes, keyed by the
        // class from getViewModelClass().
        viewModel = ViewModelProvider(this)[getViewModelClass()]
        // Observers first, so results of requests started in initData are never missed.
        initObserver()
        initData()
        initClick()
        // Runs last so views added to the layout during initData or initClick also get the regular
        // typeface.
        FontManager.applyFont(binding.root, 0)
    }

    protected abstract fun getViewBinding(): VB
    protected abstract fun getViewModelClass(): Class<VM>

    protected open fun initData() {}
    protected open fun initClick() {}

    protected open fun initObserver() {
        viewModel.apiException.observe(this) {
            LogUtil.e("BaseActivity", "apiException:${it.code} ${it.msg}")
            // The loading dialog is hidden for every error code, including codes with no branch
            // below.
            hideLoadingDialog()
            when (it.code) {
                // when takes the first match, so 520 and 511 never fall through to the generic
                // 500..599 toast; a code outside these gets no message.
                520 -> showCoinShortGuideDialog()
                511 -> ToastUtil.showMessage(it.msg)
                in 500..599 -> ToastUtil.showMessage(it.msg ?: "服务器开小差了，请稍后再试")
            }
        }
    }

    fun showLoadingDialog() {
        // Skipped on a finishing Activity and when already shown, so repeated calls show one
        // dialog.
        if (!isFinishing && !loadingDialog.isShowing) loadingDialog.show()
    }

    fun dismissLoadingDialog() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun hideLoadingDialog() = dismissLoadingDialog()

    /** 心动币不足（业务码 520）：提示后打开充值包，选中后去支付页 */
    open fun showCoinShortGuideDialog() {
        // A dialog cannot be attached to a finishing or destroyed window, so the call is dropped
        // then.
        if (isFinishing || isDestroyed) return
        val dialog = InsufficientAmountDialog(this)
        dialog.tipListener = object : InsufficientAmountDialog.TipListener {
            override fun button() {
                dialog.dismiss()
                showCoinPackages()
            }

            override fun close() = Unit

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                // Without a container there is nowhere to put the feed ad; VIP users get none from
                // AdShowManager.
                nativeAdView ?: return
                AdShowManager.showNativeAd(
                    this@BaseActivity,
                    nativeAdView,
                    AiTipDialogNativeAdDelegate(App.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value),
                    App.isVIP()
                )
            }
        }
        dialog.show()
    }

    private fun showCoinPackages() {
        val dialog = PurchaseCurrencyDialog(this)
        dialog.tipListener = object : PurchaseCurrencyDialog.TipListener {
            override fun selectPackage(packageData: CurrencyPackageBean?) = Unit

            override fun clickPackage(packageData: CurrencyPackageBean?) {
                packageData ?: return
                val intent = Intent(this@BaseActivity, VipPayActivity::class.java)
                intent.putExtra("priceId", packageData.id)
                intent.putExtra("price", packageData.price)
                // The title is built from the coin count, e.g. coin "60" gives "60心动币"; a null
                // count gives "0心动币".
                intent.putExtra("title", "${packageData.coin ?: "0"}心动币")
                intent.putExtra("purchaseSource", "V5_COIN")
                startActivity(intent)
                dialog.dismiss()
            }

            override fun close() = Unit
        }
        dialog.show()
    }

    /** 取数美 boxId，取不到时回调已缓存的值 */
    fun loadBoxId(callback: (String?) -> Unit) {
        DeviceIDManager.getBoxIdAsync(object : DeviceIDManager.SmRiskListence {
            override fun getBoxId(boxId: String) {
                // An empty boxId is handed on as null, so callers need only a null check.
                callback(boxId.ifEmpty { null })
            }
        })
    }

    /** 内容延伸到状态栏下，根布局顶部让出状态栏高度 */
    fun setupWindowInsetsForTopBar() {
        setupImmersiveInsets()
        // The listener replaces only the top padding, keeps the layout's other paddings, and
        // returns the insets unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
            insets
        }
    }

    /** 透明状态栏，内容绘制到系统栏下 */
    fun setupImmersiveInsets() {
        // With decor fitting off, the window no longer pads for system bars, which is what lets
        // the inset listeners receive a non-zero status bar height.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
    }

    /** view 的上边距设为状态栏高度加 gapDp */
    fun applyStatusBarTopInset(view: View, gapDp: Int) {
        // dp to px at this display's density, e.g. 8 dp at density 3.0 gives 24 px; with a 72 px
        // status bar the top margin becomes 96 px.
        val gap = (gapDp * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = top + gap
                v.layoutParams = it
            }
            insets
        }
    }
}
