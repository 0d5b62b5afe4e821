/*
 * Shows a bottom-anchored sheet for choosing between SCOPE_ROLE and SCOPE_GLOBAL, and reports the
 * choice through onConfirm. scopeType is the only holder of the selection: each option click
 * writes it, then refreshOptions redraws both rows from it. Confirm passes the current value and
 * dismisses. Closing any other way reports nothing.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class BubbleScopeDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    companion object {
        const val SCOPE_ROLE = "ROLE"
        const val SCOPE_GLOBAL = "GLOBAL"
    }

    private var onConfirm: ((String) -> Unit)? = null
    /**
     * Starts as SCOPE_ROLE, so confirming without touching an option reports the role scope. Only
     * the option clicks change it.
     */
    private var scopeType = SCOPE_ROLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bubble_scope)

        // Applied after setContentView, this makes the window full width with wrapped height, pins
        // it to the bottom and leaves a transparent background so only the layout's own shape
        // shows.
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        FontManager.applyFont(findViewById<TextView>(R.id.tv_confirm), Typeface.BOLD)
        // Called before the listeners are attached so the default selection is drawn when the
        // sheet first appears.
        refreshOptions()

        findViewById<View>(R.id.option_role).setOnClickListener {
            scopeType = SCOPE_ROLE
            refreshOptions()
        }
        findViewById<View>(R.id.option_global).setOnClickListener {
            scopeType = SCOPE_GLOBAL
            refreshOptions()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onConfirm?.invoke(scopeType)
            dismiss()
        }
    }

    private fun refreshOptions() {
        val isRole = scopeType == SCOPE_ROLE
        findViewById<View>(R.id.v_role_border).visibility = if (isRole) View.VISIBLE else View.GONE
        findViewById<View>(R.id.v_global_border).visibility = if (isRole) View.GONE else View.VISIBLE

        // Each check icon swaps between a check image with no background and an outline background
        // with no image. Clearing the other drawable every time keeps the old one from showing
        // under the new one.
        val roleCheck = findViewById<ImageView>(R.id.iv_role_check)
        if (isRole) {
            roleCheck.background = null
            roleCheck.setImageResource(R.drawable.ic_chat_bubble_check)
        } else {
            roleCheck.setImageDrawable(null)
            roleCheck.setBackgroundResource(R.drawable.bg_chat_bubble_circle_outline)
        }

        val globalCheck = findViewById<ImageView>(R.id.iv_global_check)
        if (isRole) {
            globalCheck.setImageDrawable(null)
            globalCheck.setBackgroundResource(R.drawable.bg_chat_bubble_circle_outline)
        } else {
            globalCheck.background = null
            globalCheck.setImageResource(R.drawable.ic_chat_bubble_check)
        }
    }

    fun setOnConfirm(listener: (String) -> Unit) {
        onConfirm = listener
    }
}
