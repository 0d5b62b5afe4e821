/*
 * Runs at most one photo-together generation at a time in a main-thread coroutine scope and
 * publishes each outcome through two LiveData fields. submit claims the single slot under a lock,
 * records the request id and start time in memory and in SharedPreferences, clears old outputs,
 * then launches the repository call. When the call finishes, only the coroutine whose request id
 * still holds the slot releases it and posts a result or error. isRunning treats any claim older
 * than two minutes as stale and releases it. Each outcome is also logged as a behavior event on
 * the IO dispatcher.
 */
package com.prisavik.studio.common.manager

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.App
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.PhotoTogetherGenerateRequest
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherGenerateData
import com.prisavik.studio.data.repository.BehaviorRepository
import com.prisavik.studio.data.repository.SystemRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PhotoTogetherTaskManager {

    data class GenerateError(
        val code: Int,
        val message: String
    )

    private const val DEFAULT_ERROR = "照片合成失败，请稍后再试！"
    private const val TAG = "PhotoTogetherTask"
    /**
     * This is 120,000 ms. A claim older than this is treated as abandoned and freed.
     */
    private const val TASK_STALE_TIMEOUT_MS = 2 * 60 * 1000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val systemRepository by lazy { SystemRepository() }
    private val behaviorRepository by lazy { BehaviorRepository() }

    @Volatile
    private var runningRequestId: String? = null
    @Volatile
    private var runningStartAt: Long = 0L

    val generateResult = MutableLiveData<PhotoTogetherGenerateData>()
    val generateError = MutableLiveData<GenerateError>()

    fun isRunning(): Boolean {
        val requestId = runningRequestId
        // With no id in memory, the persisted timestamp decides, so a start saved earlier still
        // blocks new submits until it times out.
        val startAt = if (requestId != null) runningStartAt else startAtFromSp()
        if (startAt <= 0L) return false
        val elapsed = System.currentTimeMillis() - startAt
        // For example, a claim made at t=0 and checked at 130,000 ms is over the limit, so it is
        // released and false is returned.
        if (elapsed > TASK_STALE_TIMEOUT_MS) {
            LogUtil.d(TAG, "stale task released, elapsed=${elapsed}ms, requestId=${requestId ?: "unknown"}")
            release()
            return false
        }
        return true
    }

    fun submit(request: PhotoTogetherGenerateRequest, templateType: String): Boolean {
        // The check and the claim share one lock, so two callers cannot both find the slot free.
        synchronized(this) {
            if (isRunning()) {
                return false
            }
            runningRequestId = request.requestId
            runningStartAt = System.currentTimeMillis()
            markRunningAt(runningStartAt)
            generateResult.value = null
            generateError.value = null
        }

        scope.launch {
            try {
                val data = systemRepository.photoTogetherGenerate(request)
                // If the slot was freed as stale and then taken by a newer request, this result is
                // dropped without being posted.
                if (!releaseIfCurrent(request.requestId)) return@launch
                if (!data.imageUrl.isNullOrEmpty()) {
                    track(request, templateType, "success", "")
                    generateResult.value = data
                } else {
                    track(request, templateType, "fail", "empty_image")
                    generateError.value = GenerateError(-1, DEFAULT_ERROR)
                }
            } catch (e: CancellationException) {
                // Frees the slot before rethrowing, so a cancelled call does not hold it until the
                // timeout.
                releaseIfCurrent(request.requestId)
                throw e
            } catch (e: ApiException) {
                if (!releaseIfCurrent(request.requestId)) return@launch
                track(request, templateType, "fail", "request_error")
                generateError.value = GenerateError(e.code, e.msg ?: DEFAULT_ERROR)
            } catch (e: Exception) {
                if (!releaseIfCurrent(request.requestId)) return@launch
                LogUtil.e(TAG, "generate failed: ${e.message}")
                track(request, templateType, "fail", "request_error")
                generateError.value = GenerateError(-1, e.message ?: DEFAULT_ERROR)
            }
        }
        return true
    }

    private fun releaseIfCurrent(requestId: String?): Boolean {
        synchronized(this) {
            // Matching by id lets a late coroutine see that it no longer owns the slot, so it
            // leaves the newer claim untouched.
            if (runningRequestId != requestId) return false
            release()
            return true
        }
    }

    private fun release() {
        synchronized(this) {
            runningRequestId = null
            runningStartAt = 0L
            clearRunningAt()
        }
    }

    private fun startAtFromSp(): Long {
        return SpUtil.getLong(App.instance, "photo_together_generating_at", 0L)
    }

    private fun markRunningAt(startAt: Long) {
        SpUtil.putLong(App.instance, "photo_together_generating_at", startAt)
    }

    private fun clearRunningAt() {
        SpUtil.remove(App.instance, "photo_together_generating_at")
    }

    private fun track(
        request: PhotoTogetherGenerateRequest,
        templateType: String,
        result: String,
        reason: String
    ) {
        // Only "DUO" maps to photo_duo. Every other template type maps to group_photo.
        val target = if (templateType == "DUO") "photo_duo" else "group_photo"
        val detail = "合成照片结果-$result|reason=$reason|target=$target|template_type=$templateType|template_id=${request.templateId}"
        // Tracking failures are swallowed, so they never affect the posted result or error.
        scope.launch(Dispatchers.IO) {
            try {
                behaviorRepository.behaviorAdd(
                    BehaviorTrigger.AI_GROUP_PHOTO_EVENT.value,
                    "other",
                    "other",
                    "合照页",
                    BehaviorTrigger.AI_GROUP_PHOTO_EVENT.desc,
                    BehaviorTrigger.AI_GROUP_PHOTO_EVENT.desc,
                    detail,
                    "合照页",
                    ""
                )
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
