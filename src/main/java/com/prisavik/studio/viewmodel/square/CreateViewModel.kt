package com.prisavik.studio.viewmodel.square

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.data.repository.UserRepository

/**
 * 创作 ViewModel：我创建的角色
 */
class CreateViewModel : BaseViewModel() {

    private val userRepository by lazy { UserRepository() }

    private val myRoleListResult = MutableLiveData<List<MyRoleListData>?>()

    fun getMyRoleListResult(): LiveData<List<MyRoleListData>?> = myRoleListResult

    fun getMyRoleList() {
        launchRequest({
            myRoleListResult.value = userRepository.myRoleList()
        })
    }
}
