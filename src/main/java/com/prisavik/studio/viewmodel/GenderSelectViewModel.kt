/*
 * Extends BaseViewModel with a lazily created UserRepository and exposes updateUserInfoResult, a
 * LiveData of String, for screens to observe.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData

import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.repository.UserRepository

class GenderSelectViewModel : BaseViewModel() {

    private val userRepository by lazy { UserRepository() }

    val updateUserInfoResult = MutableLiveData<String>()


}
