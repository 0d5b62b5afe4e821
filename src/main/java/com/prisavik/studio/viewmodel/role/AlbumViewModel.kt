/*
 * Loads a role's private album and unlocks single photos. The mutable LiveData are private and
 * exposed only through getters typed as read-only LiveData, so observers can watch them but only
 * this class can post values.
 */
package com.prisavik.studio.viewmodel.role

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.repository.RoleRepository

/**
 * 私密相册：列表与单张解锁
 */
class AlbumViewModel : BaseViewModel() {

    private val roleRepository by lazy { RoleRepository() }

    private val privateAlbumListResult = MutableLiveData<List<AlbumListData>>()
    private val privateAlbumUnlockResult = MutableLiveData<Boolean>()
    private val privateAlbumUnlockError = MutableLiveData<String?>()

    fun getPrivateAlbumListResult(): LiveData<List<AlbumListData>> = privateAlbumListResult
    fun getPrivateAlbumUnlockResult(): LiveData<Boolean> = privateAlbumUnlockResult
    fun getPrivateAlbumUnlockError(): LiveData<String?> = privateAlbumUnlockError

    fun privateAlbumList(aiId: String) {
        // No failure callback; a failed load leaves the previous list unchanged.
        launchRequest({ privateAlbumListResult.value = roleRepository.privateAlbumList(aiId) })
    }

    fun privateAlbumUnlock(aiId: Int, albumId: Int?, operationId: String) {
        // albumId may be null. A failure message goes to privateAlbumUnlockError, while the
        // Boolean result is posted only on success.
        launchRequest({
            privateAlbumUnlockResult.value = roleRepository.privateAlbumUnlock(aiId, albumId, operationId)
        }, { privateAlbumUnlockError.value = it })
    }
}
