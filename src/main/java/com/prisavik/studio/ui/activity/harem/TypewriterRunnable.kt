/*
 * Shows fullText one more character on each run and reposts itself on the activity's UI handler
 * every 60 ms. The shared counter carries progress between runs. Once the whole text is shown, it
 * calls onFinished after another 500 ms.
 */
package com.prisavik.studio.ui.activity.harem

import kotlin.jvm.internal.Ref

class TypewriterRunnable(
    private val typedCount: Ref.IntRef,
    private val activity: HaremGameListActivity,
    private val fullText: String,
    private val onFinished: () -> Unit
) : Runnable {

    /**
     * 遍历打字
     * Handler
     * 调用run方法执行任务，实现逐字打印
     */
    override fun run() {
        typedCount.element++
        activity.binding.tvGreeting.text = fullText.substring(0, typedCount.element.coerceAtMost(fullText.length))
        activity.binding.tvGreeting.post { activity.scrollGreetingToBottom() }
        // For a 3-character text, the runs show 1, 2 and then 3 characters. Only the third run
        // skips the repost and schedules onFinished.
        if (typedCount.element < fullText.length) {
            activity.uiHandler.postDelayed(this, 60L)
            return
        }
        activity.uiHandler.postDelayed({ onFinished.invoke() }, 500L)
    }
}
