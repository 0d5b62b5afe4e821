/*
 * Runs app start: configuration, login check and device login, unlock rules, intimacy settings and
 * user info, each a separate launchRequest. The global copy is written before the LiveData value,
 * so an observer that reacts to a result already finds it in AppDataManager or App. The token
 * lives in SpUtil under "TOKEN": loginByIdentity writes it and clearToken removes it.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.App
import com.prisavik.studio.common.DeviceIDManager
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.LoginByIdentityRequest
import com.prisavik.studio.data.model.remote.system.AllConfigData
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData
import com.prisavik.studio.data.model.remote.system.UnlockConfigData
import com.prisavik.studio.data.model.remote.user.InviteBindData
import com.prisavik.studio.data.model.remote.user.LoginData
import com.prisavik.studio.data.model.remote.user.LoginValidData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.data.repository.UserRepository

/**
 * 启动流程：配置、登录、用户信息。结果同时写入 AppDataManager / App 供全局读取
 */
open class SplashViewModel : BaseViewModel() {

    /**
     * Protected rather than private so subclasses such as GuidanceViewModel share these lazily
     * created repositories.
     */
    protected val userRepository by lazy { UserRepository() }
    protected val systemRepository by lazy { SystemRepository() }
    protected val contentRepository by lazy { ContentRepository() }

    val allConfigResult = MutableLiveData<AllConfigData>()
    val loginValidResult = MutableLiveData<LoginValidData>()
    val loginResult = MutableLiveData<LoginData>()
    val getAiIntimacyResult = MutableLiveData<IntimacyConfigData>()
    val userInfoResult = MutableLiveData<UserInfoData>()
    val unlockConfigGetAllResult = MutableLiveData<List<UnlockConfigData>>()
    val inviteBindResult = MutableLiveData<InviteBindData>()
    val openAppResult = MutableLiveData<Boolean>()

    fun loadAllConfiguration() {
        launchRequest({
            val data = systemRepository.loadAllConfiguration()
            // Only the sys and advertisement parts are copied globally; the rest of the
            // configuration reaches screens only through allConfigResult.
            AppDataManager.systemInfoData = data.sys
            AppDataManager.adData = data.advertisement
            allConfigResult.value = data
        })
    }

    fun loginValid() {
        launchRequest({ loginValidResult.value = userRepository.loginValid() })
    }

    fun clearToken() {
        // Runs at once outside launchRequest and removes the same "TOKEN" key that loginByIdentity
        // writes.
        SpUtil.remove(App.instance, "TOKEN")
    }

    /**
     * 以设备标识登录（boxId、OAID、UMID 谁有用谁），成功后保存 token
     */
    fun loginByIdentity(adId: String, autoRegister: Boolean) {
        launchRequest({
            // Missing device ids become empty strings through orEmpty, so the request always
            // carries all three fields.
            val request = LoginByIdentityRequest(
                adId = adId,
                boxId = DeviceIDManager.boxId.orEmpty(),
                oaid = DeviceIDManager.oaid.orEmpty(),
                umid = DeviceIDManager.umid.orEmpty(),
                channel = App.channel,
                autoRegister = autoRegister
            )
            val data = userRepository.loginByIdentity(request)
            // The token is stored before loginResult is set, so an observer reacting to the login
            // finds it already in SpUtil.
            SpUtil.putString(App.instance, "TOKEN", data.token)
            loginResult.value = data
        })
    }

    /** 以已取得的 boxId 重新登录 */
    fun login(adId: String) = loginByIdentity(adId, true)

    fun openApp() {
        launchRequest({ openAppResult.value = systemRepository.openApp() })
    }

    fun unlockConfigGetAll() {
        launchRequest({
            val list = systemRepository.unlockConfigGetAll()
            // The list is stored as returned and replaces any earlier configs.
            AppDataManager.unlockConfigs = list
            unlockConfigGetAllResult.value = list
        })
    }

    fun getAiIntimacy() {
        launchRequest({
            val data = contentRepository.getAiIntimacy()
            AppDataManager.intimacyConfigData = data
            getAiIntimacyResult.value = data
        })
    }

    fun findUserInfo() {
        launchRequest({
            val data = userRepository.findUserInfo()
            App.userInfo = data
            // vip and noRisk are also copied into their own App flags, next to the full userInfo.
            App.isVIP = data.vip
            App.isNoRisk = data.noRisk
            userInfoResult.value = data
        })
    }

    fun inviteBind(inviteCode: String) {
        // Unlike configuration and user info, the bind answer is not copied to any global holder.
        launchRequest({ inviteBindResult.value = userRepository.inviteBind(inviteCode) })
    }

    fun greetingTrigger() {
        // Has no result LiveData, so callers get no answer through this class.
        launchWork("greetingTrigger") { contentRepository.greetingTrigger() }
    }
}
