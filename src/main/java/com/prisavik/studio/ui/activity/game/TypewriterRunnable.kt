/*
 * Reveals the dialog text one more character per run, reposting every 40 ms until the whole string
 * shows.
 */
package com.prisavik.studio.ui.activity.game

import kotlin.jvm.internal.Ref

internal class TypewriterRunnable(
    private val index: Ref.IntRef,
    private val activity: GameRpsActivity,
    private val text: String,
) : Runnable {
    override fun run() {
        index.element += 1
        activity.binding.tvDialog.text = text.substring(0, index.element)
        activity.binding.tvDialog.post { activity.scrollDialogToBottom() }
        if (index.element < text.length) {
            activity.countdownHandler.postDelayed(this, 40L)
        } else {
            // Clears the activity's reference once the last character is shown.
            activity.typewriterRunnable = null
        }
    }
}
