/*
 * Checks the setup order of BaseDialog. getViewBinding returns a fake binding whose root is a bare
 * FrameLayout, and a subclass records each hook as it runs. After show() the test can see that the
 * binding's root became the content view and that initData, initObserver and initClick ran in that
 * order.
 */
package com.prisavik.studio.common.base

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseDialogTest {

    private class Binding(context: Context) : ViewBinding {
        private val root = FrameLayout(context)
        override fun getRoot() = root
    }

    private class OrderDialog(context: Context) : BaseDialog<Binding>(context) {
        val calls = mutableListOf<String>()
        override fun getViewBinding(inflater: LayoutInflater) = Binding(context)
        override fun initData() { calls += "data" }
        override fun initObserver() { calls += "observer" }
        override fun initClick() { calls += "click" }
        fun root() = binding.root
    }

    @Test
    fun createShowsBindingThenRunsHooksInOrder() {
        val dialog = OrderDialog(RuntimeEnvironment.getApplication())
        dialog.show()
        // The root must be the first child of android.R.id.content, meaning the dialog used the
        // binding's root as its content view.
        assertSame(dialog.root(), dialog.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0))
        assertEquals(listOf("data", "observer", "click"), dialog.calls)
    }
}
