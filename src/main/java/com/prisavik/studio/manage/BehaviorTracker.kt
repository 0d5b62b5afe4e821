/*
 * Sends behavior events to BehaviorRepository without blocking the caller, by launching each
 * report on a shared IO coroutine scope. Every report uses the fixed module "other". The trigger's
 * desc fills both description slots, and the last argument is always an empty string. Failures are
 * logged only, never rethrown.
 */
package com.prisavik.studio.manage

import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.repository.BehaviorRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BehaviorTracker {

    private const val TAG = "BehaviorTracker"
    private const val BEHAVIOR_MODULE = "other"
    private const val REFERER = "启动页"

    /**
     * The SupervisorJob keeps one failed report from cancelling the scope, so later track calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The repository is created lazily on first use and then reused for every report.
     */
    private val behaviorRepository by lazy { BehaviorRepository() }

    /**
     * 以固定 module "other" 在 IO 线程上报行为；
     * 触发点 desc 同时作为两个描述字段，最后一个字段传空，失败只记录日志。
     */
    fun track(
        trigger: BehaviorTrigger,
        behaviorType: String,
        pageName: String,
        name: String,
        referer: String = REFERER
    ) {
        scope.launch {
            try {
                behaviorRepository.behaviorAdd(
                    trigger.value,
                    BEHAVIOR_MODULE,
                    behaviorType,
                    pageName,
                    trigger.desc,
                    trigger.desc,
                    name,
                    referer,
                    ""
                )
            } catch (e: Exception) {
                // The object name goes into the log so a failed report can be traced.
                LogUtil.e(TAG, "behaviorAdd error: $name", e)
            }
        }
    }
}
