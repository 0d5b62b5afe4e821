package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.repository.CpaRepository

/**
 * 任务 / 邀请 ViewModel。转介绍截图上传见 ReferralUpload.kt（referralUploadImages）
 */
class TaskViewModel : BaseViewModel() {

    val cpaRepository by lazy { CpaRepository() }

    /** 转介绍截图上传后的地址，顺序同所选文件 */
    val referralUploadResult = MutableLiveData<List<String>>()
}
