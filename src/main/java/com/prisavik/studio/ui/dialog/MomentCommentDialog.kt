/*
 * Provides a full-screen comment input sheet without a dimmed backdrop. A tap on the outside area
 * dismisses it, and the send view validates the trimmed text before handing it to
 * tipListener.send. onStart raises the keyboard. On API 30 and above, an insets listener moves the
 * sheet's bottom margin so the sheet sits above the keyboard. Every dismiss reports
 * tipListener.close.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.ToastUtil

class MomentCommentDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    /**
     * Content length is checked against MAX_LENGTH after trimming. DEFAULT_HINT is restored
     * whenever setReplyTo gets a null or empty nickname.
     */
    private companion object {
        const val DEFAULT_HINT = "说点什么…"
        const val MAX_LENGTH = 500
    }

    /**
     * These views stay null until onCreate binds them. Every use goes through ?., so setReplyTo
     * called before the dialog is shown does nothing.
     */
    private var etComment: EditText? = null
    private var tvSend: TextView? = null
    private var commentSheet: View? = null
    /**
     * send only delivers the text and never closes the dialog, so the receiver decides whether to
     * dismiss.
     */
    private var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    interface TipListener {
        fun send(content: String)
        fun close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_moment_comment)
        window?.let { w ->
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(0f)
        }
        etComment = findViewById(R.id.etComment)
        tvSend = findViewById(R.id.tvSend)
        commentSheet = findViewById(R.id.commentSheet)
        findViewById<View>(R.id.outside)?.setOnClickListener { dismiss() }
        tvSend?.setOnClickListener { sendComment() }
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setupKeyboardInsets()
    }

    private fun setupKeyboardInsets() {
        // Below API 30 nothing is installed here, and the sheet depends only on the ADJUST_RESIZE
        // mode set in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val window = window ?: return
            val content = commentSheet ?: return
            val root = findViewById<View>(R.id.dialogRoot) ?: return
            // The layout's original margin is captured once, so repeated inset passes add to that
            // base and never build on an already adjusted margin.
            val baseBottomMargin = (content.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            // Turning off decor fitting makes the listener receive the raw system bar and IME
            // insets, which it applies itself.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                // The navigation bar is subtracted so its height is not counted twice. For
                // example, an IME bottom of 900 and a bar of 48 give 852, so a base of 16 becomes
                // 16+48+852=916. With the keyboard hidden, an IME bottom of 0 clamps to 0 and
                // gives 64.
                val imeExtraBottom = (imeInsets.bottom - systemInsets.bottom).coerceAtLeast(0)
                (content.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                    val targetBottom = baseBottomMargin + systemInsets.bottom + imeExtraBottom
                    // layoutParams are reassigned only on change, which avoids a new layout
                    // request on every inset dispatch.
                    if (lp.bottomMargin != targetBottom) {
                        lp.bottomMargin = targetBottom
                        content.layoutParams = lp
                    }
                }
                // The insets are returned unconsumed, so child views still see them.
                insets
            }
            // This forces a first dispatch so the margin is correct before any keyboard change.
            ViewCompat.requestApplyInsets(root)
        }
    }

    override fun onStart() {
        super.onStart()
        showKeyboard()
    }

    private fun showKeyboard() {
        etComment?.let { et ->
            et.requestFocus()
            // The request is posted so it runs after the field is attached and focused. The
            // isShowing check skips it if the dialog was dismissed in between.
            et.post {
                if (isShowing) {
                    val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    fun setReplyTo(nickname: String?) {
        etComment?.hint = if (nickname.isNullOrEmpty()) DEFAULT_HINT else "回复 $nickname："
    }

    private fun sendComment() {
        val content = etComment?.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            ToastUtil.showMessage("说点什么吧")
            return
        }
        // The limit counts String length, meaning UTF-16 units, after trimming.
        if (content.length > MAX_LENGTH) {
            ToastUtil.showMessage("最多输入${MAX_LENGTH}个字")
            return
        }
        tipListener?.send(content)
    }

    /**
     * close fires on every dismiss, including outside taps.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }
}
