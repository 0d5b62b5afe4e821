/*
 * Serves the classroom screen's remote data as LiveData. Each public method runs one repository
 * call through the inherited launchRequest. It publishes the result to its own result field and
 * sends any failure message to the shared errorState. The calls are independent of each other, so
 * observers should watch errorState along with whichever result field they are waiting on.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.activity.ClassroomCategoryData
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoData
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoDetailData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.repository.SignRepository
import com.prisavik.studio.data.repository.SystemRepository

class ClassroomViewModel : BaseViewModel() {

    /**
     * Both repositories are built lazily, on the first request that needs them. Banners come from
     * the system repository, and all other calls go to the sign repository.
     */
    private val signRepository by lazy { SignRepository() }
    private val systemRepository by lazy { SystemRepository() }

    val categoryListResult = MutableLiveData<List<ClassroomCategoryData>>()
    val videoListResult = MutableLiveData<List<ClassroomVideoData>>()
    val videoDetailResult = MutableLiveData<ClassroomVideoDetailData>()
    val taskReportResult = MutableLiveData<Boolean>()
    val bannerListResult = MutableLiveData<List<BannerConfigData>>()

    fun bannerList(bannerPosition: String?) {
        launchRequest({
            val list = systemRepository.bannerList(bannerPosition)
            bannerListResult.value = list
        }, {
            errorState.value = it
        })
    }

    fun categoryList() {
        launchRequest({
            categoryListResult.value = signRepository.classroomCategoryList()
        }, {
            errorState.value = it
        })
    }

    /**
     * A null categoryId is passed to the repository unchanged, and calling videoList() with no
     * argument does exactly that.
     */
    fun videoList(categoryId: Long? = null) {
        launchRequest({
            videoListResult.value = signRepository.classroomVideoList(categoryId)
        }, {
            errorState.value = it
        })
    }

    fun videoDetail(id: Long) {
        launchRequest({
            videoDetailResult.value = signRepository.classroomVideoDetail(id)
        }, {
            errorState.value = it
        })
    }

    /**
     * watchSecondsDelta defaults to 0, so a report made without watch time sends zero seconds. The
     * repository's Boolean answer is published as it is.
     */
    fun taskReport(taskType: String, watchSecondsDelta: Int = 0) {
        launchRequest({
            taskReportResult.value = signRepository.taskReport(taskType, watchSecondsDelta)
        }, {
            errorState.value = it
        })
    }
}
