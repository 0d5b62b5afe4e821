/*
 * Uploads images for a moment and publishes it, posting each outcome to its own LiveData. Upload
 * results and errors are both keyed by the local uri, so a screen uploading several images at once
 * can match each answer to its image. publishMoment is independent of the uploads and takes a
 * nullable imageUrl from the caller.
 */
package com.prisavik.studio.viewmodel.role

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.MomentRepository
import java.io.File

/**
 * 发布动态：上传图片（七牛）、发布
 */
class PostUpdateViewModel : BaseViewModel() {

    private val cpaRepository by lazy { CpaRepository() }
    private val momentRepository by lazy { MomentRepository() }

    /** (本地 uri, 上传后的地址) */
    val uploadImageResult = MutableLiveData<Pair<String, String>>()
    /** (本地 uri, 失败原因) */
    val uploadImageError = MutableLiveData<Pair<String, String>>()
    /** 发布成功，值为是否第一条动态 */
    val publishResult = MutableLiveData<Boolean>()
    val publishError = MutableLiveData<String>()

    fun uploadImage(localUri: String, file: File) {
        launchRequest({
            // The failure lambda receives a message string, which is paired with localUri the same
            // way as the success value.
            uploadImageResult.value = localUri to cpaRepository.upload(TASK_CODE_MOMENTS, file)
        }, { uploadImageError.value = localUri to it })
    }

    fun publishMoment(content: String, imageUrl: String?, operationId: String, resourceId: String) {
        launchRequest({
            publishResult.value = momentRepository.publishMoment(content, imageUrl, operationId, resourceId)
        }, { publishError.value = it })
    }

    companion object {
        /**
         * Every upload from this ViewModel is sent with this task code.
         */
        private const val TASK_CODE_MOMENTS = "MOMENTS"
    }
}
