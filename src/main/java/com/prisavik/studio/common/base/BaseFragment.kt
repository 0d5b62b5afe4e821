/*
 * Base fragment that creates its view binding in onCreateView, then in onViewCreated stores the
 * root view, creates a ViewModel scoped to the fragment and captures the context. It then runs the
 * hooks in the order observer, data, click, and applies the project font to the root view. The
 * default observer logs errors and turns API error codes into a guide dialog or a toast, after
 * hiding the host activity's loading dialog. The visibility hook is driven by both hide/show and
 * resume/pause, and resume/pause are ignored while the fragment is hidden.
 */
package com.prisavik.studio.common.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil

/**
 * BaseFragment - 自带项目专属字体逻辑
 */
abstract class BaseFragment<VB : ViewBinding, VM : BaseViewModel> : Fragment() {

    protected lateinit var binding: VB
    protected lateinit var rootView: View  // 用于全局字体
    protected lateinit var mContext: Context

    /**
     * Anyone can read it; only subclasses can replace it.
     */
    lateinit var viewModel: VM
        protected set

    // Read both as viewModel / rootView and getViewModel() / getRootView()
    @JvmName("viewModelOf")
    fun getViewModel(): VM = viewModel

    /**
     * JvmName gives this method a different JVM name so it does not clash with the getter
     * generated for rootView.
     */
    @JvmName("rootViewOf")
    protected fun getRootView(): View = rootView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ====================== 字体全局生效 ======================
        rootView = view
        // Scoped to the fragment rather than its view, so the same instance survives view
        // recreation. It is created before the hooks so initObserver can use it.
        viewModel = ViewModelProvider(this)[getViewModelClass()]
        mContext = view.context

        // Observers are registered before initData, so errors from requests started there are
        // still caught.
        initObserver()
        initData()
        initClick()

        // 全局设置字体
        FontManager.applyFont(rootView, 1)
    }

    protected abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB
    protected abstract fun getViewModelClass(): Class<VM>

    protected open fun initData() {}
    protected open fun initClick() {}
    /**
     * Overrides should call super, or this error logging and toast handling is lost.
     */
    protected open fun initObserver() {
        viewModel.errorState.observe(viewLifecycleOwner) {
            LogUtil.e("errorState", it.toString())
        }
        viewModel.apiException.observe(viewLifecycleOwner) {
            LogUtil.e("BaseFragment", "apiException:${it.code} ${it.message}")
            val baseActivity = activity as? BaseActivity<*, *>
            baseActivity?.hideLoadingDialog()

            // The first matching branch wins: 520 shows the coin guide, or a toast when the host
            // is not a BaseActivity. 511 shows a toast with the raw message. Any other code from
            // 500 to 599 shows a toast, using the default text when the message is null. Codes
            // such as 404 are only logged.
            when (it.code) {
                520 ->
                    if (baseActivity != null) {
                        baseActivity.showCoinShortGuideDialog()
                    } else {
                        // 兜底提示
                        ToastUtil.showMessage(it.message)
                    }

                511 -> ToastUtil.showMessage(it.message)
                in 500..599 -> ToastUtil.showMessage(it.message ?: "服务器开小差了，请稍后再试")
            }

        }
    }

    protected open fun onFragmentVisibilityChanged(isVisible: Boolean) {}

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // hidden=true reports the fragment as not visible.
        onFragmentVisibilityChanged(!hidden)
    }

    override fun onResume() {
        super.onResume()
        // Without this check, a fragment hidden through hide/show would be reported as visible
        // when its activity resumes.
        if (!isHidden) onFragmentVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) onFragmentVisibilityChanged(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
