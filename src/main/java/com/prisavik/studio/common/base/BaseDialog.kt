/*
 * Base dialog that inflates its view binding in onCreate, sets the binding root as content, then
 * runs the setup hooks in the order data, observer, click. Subclasses supply only the binding and
 * override whichever hooks they need. setupCenterWindow is an optional helper that sizes the
 * window to its content and centres it.
 */
package com.prisavik.studio.common.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * 所有 Dialog 的统一基类
 */
abstract class BaseDialog<VB : ViewBinding>(context: Context, themeResId: Int = 0) :
    Dialog(context, themeResId) {

    /**
     * Set only in onCreate, so reading it before the dialog is created throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViewBinding(LayoutInflater.from(context))
        setContentView(binding.root)
        // The hooks run after setContentView so they can use the binding's views.
        initData()
        initObserver()
        initClick()
    }

    /**
     * 快捷设置居中显示、自适应大小的方法
     * 子类不用关心怎么算宽高，直接调用就行
     */
    protected fun setupCenterWindow() {
        // If the dialog has no window, this call does nothing.
        window?.run {
            // 自动 WRAP_CONTENT 自适应内容大小
            setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // 居中显示
            setGravity(Gravity.CENTER)
        }
    }

    /** 必须重写：提供 ViewBinding */
    protected abstract fun getViewBinding(inflater: LayoutInflater): VB

    /** 设置监听 */
    protected open fun initClick() {}

    /** 初始化数据 */
    protected open fun initData() {}

    /** 监听数据/生命周期 */
    protected open fun initObserver() {}
}
