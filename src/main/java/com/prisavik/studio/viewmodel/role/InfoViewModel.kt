/*
 * Fetches one role's profile into characterDetailResult.
 */
package com.prisavik.studio.viewmodel.role

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.role.CharacterDetailData
import com.prisavik.studio.data.repository.RoleRepository

/**
 * 角色资料
 */
class InfoViewModel : BaseViewModel() {

    private val roleRepository by lazy { RoleRepository() }

    val characterDetailResult = MutableLiveData<CharacterDetailData>()

    fun characterDetail(aiId: String) {
        // The String id is parsed with toIntOrNull: "12" becomes 12, while a non-numeric id such
        // as "abc" falls back to 0.
        launchRequest({ characterDetailResult.value = roleRepository.characterDetail(aiId.toIntOrNull() ?: 0) })
    }
}
