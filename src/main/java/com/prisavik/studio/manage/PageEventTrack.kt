/*
 * Builds one event name from a page and a trigger, then hands it to BehaviorTracker along with the
 * page name and referer.
 */
package com.prisavik.studio.manage

import com.prisavik.studio.data.model.BehaviorTrigger

object PageEventTrack {

    private const val DEFAULT_REFERER = "启动页"

    /**
     * 页面/弹窗行为埋点：
     * - name = trigger.desc + 事件值 + 目标，extra 非空时追加（其中 ';' 替换为 '|'）
     */
    fun track(
        page: TrackPage,
        trigger: BehaviorTrigger,
        behaviorType: String,
        referer: String = DEFAULT_REFERER,
        extra: String = ""
    ) {
        // For example, desc D, value 3, target "vip" and extra "a=1;b=2" produce
        // "D|event=3|target=vip|a=1|b=2".
        val objectName = buildString {
            append(trigger.desc)
            append("|event=").append(trigger.value)
            append("|target=").append(page.target)
            // A blank extra adds nothing, so there is no trailing separator.
            if (extra.isNotBlank()) {
                append("|").append(extra.replace(";", "|"))
            }
        }

        BehaviorTracker.track(
            trigger = trigger,
            behaviorType = behaviorType,
            pageName = page.pageName,
            name = objectName,
            referer = referer
        )
    }
}
