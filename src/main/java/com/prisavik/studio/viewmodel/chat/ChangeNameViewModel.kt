/*
 * Reads and saves a role's exclusive identity (name, background persona and relation), and unlocks
 * the persona or the relation after a rewarded ad. Every call takes aiAdConfigId and publishes its
 * server result to its own LiveData.
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.IdentitySaveData
import com.prisavik.studio.data.repository.RoleRepository

/**
 * 专属身份：读取、保存，看广告解锁背景人设与人物关系
 */
class ChangeNameViewModel : BaseViewModel() {

    private val roleRepository by lazy { RoleRepository() }

    val identityGetResult = MutableLiveData<IdentitySaveData>()
    /**
     * Holds only a success flag; the saved identity itself is not returned here.
     */
    val identitySaveResult = MutableLiveData<Boolean>()
    val identityUnlockBgPersonaResult = MutableLiveData<IdentitySaveData>()
    val identityUnlockRoleRelationResult = MutableLiveData<IdentitySaveData>()

    fun identityGet(aiAdConfigId: String) {
        launchRequest({ identityGetResult.value = roleRepository.identityGet(aiAdConfigId) })
    }

    fun identitySave(aiAdConfigId: String, exclusiveName: String, bgPersona: String, roleRelation: String) {
        launchRequest({
            identitySaveResult.value = roleRepository.identitySave(aiAdConfigId, exclusiveName, bgPersona, roleRelation)
        })
    }

    /** groupId：看完激励广告的广告组 id */
    fun identityUnlockBgPersona(aiAdConfigId: String, groupId: String) {
        launchRequest({ identityUnlockBgPersonaResult.value = roleRepository.identityUnlockBgPersona(aiAdConfigId, groupId) })
    }

    /**
     * Same flow as identityUnlockBgPersona, but the result goes to its own LiveData so the two
     * unlocks can be told apart.
     */
    fun identityUnlockRoleRelation(aiAdConfigId: String, groupId: String) {
        launchRequest({
            identityUnlockRoleRelationResult.value = roleRepository.identityUnlockRoleRelation(aiAdConfigId, groupId)
        })
    }
}
