/*
 * Collects three free-text answers (a character, a scene and a famous person) and passes them to a
 * listener. Submit checks the fields in that order, shows a toast for the first empty one and
 * stops. When all three are filled, it dismisses and then reports the values. Because dismiss() is
 * overridden to call close(), the listener gets close() on every dismissal, including right before
 * sure() on a valid submit.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.cssky.splash.util.ToastUtils
import com.prisavik.studio.R

class FeedbackDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    /**
     * These fields are assigned in onCreate and stay null until then.
     */
    private var people: EditText? = null
    private var scene: EditText? = null
    private var halloffame: EditText? = null
    private var back: TextView? = null
    private var sure: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_feedback)
        people = findViewById(R.id.people)
        scene = findViewById(R.id.scene)
        halloffame = findViewById(R.id.halloffame)
        back = findViewById(R.id.back)
        sure = findViewById(R.id.sure)
        init()
    }

    private fun init() {
        back?.setOnClickListener {
            dismiss()
        }
        sure?.setOnClickListener {
            // isEmpty checks only length, so a field that holds just spaces passes.
            if (TextUtils.isEmpty(people?.text.toString())) {
                ToastUtils.showMessage(context, "请输入您想要的角色")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(scene?.text.toString())) {
                ToastUtils.showMessage(context, "请输入您想要的场景")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(halloffame?.text.toString())) {
                ToastUtils.showMessage(context, "请输入您想要的名人")
                return@setOnClickListener
            }
            // Dismissing here triggers close() before sure() runs, so a listener that handles both
            // sees close() first.
            dismiss()

            tipListener?.let {
                // The text is read after dismiss(), and the views still hold what the user typed.
                val peopleStr = people?.text.toString()
                val sceneStr = scene?.text.toString()
                val halloffameStr = halloffame?.text.toString()
                it.sure(peopleStr, sceneStr, halloffameStr)
            }
        }
    }

    /**
     * Back, a valid submit, and any other dismissal all go through this method, so close() cannot
     * be told apart by its cause.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener {
        fun close()
        fun sure(peopleStr: String, sceneStr: String, halloffameStr: String)
    }
}
