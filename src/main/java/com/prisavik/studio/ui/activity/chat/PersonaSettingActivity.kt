/*
 * Lets the user create or edit a role's persona description and preference, then send them through
 * PersonaSettingViewModel. initData reads the role id, the operation and resource ids and any
 * existing text from intent extras. save checks the input and sets the saving flag before it calls
 * personaMaskSave. The three observers clear that flag on success, error or API exception, and
 * success returns RESULT_OK and finishes.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.databinding.ActivityPersonaSettingBinding
import com.prisavik.studio.viewmodel.chat.PersonaSettingViewModel

class PersonaSettingActivity :
    BaseActivity<ActivityPersonaSettingBinding, PersonaSettingViewModel>() {
    /**
     * Stays 0 when the extra is missing or not a number, and save refuses any value of 0 or below.
     */
    private var roleId: Long = 0L
    private var operationId: String = ""
    private var resourceId: String = ""
    /**
     * Blocks repeated taps while a request is in flight. Each of the three observers resets it.
     */
    private var saving = false

    companion object {
        const val EXTRA_AI_ROLE_ID = "aiAdConfigId"
        const val EXTRA_PREFERENCE = "personaPreference"
        const val EXTRA_DESCRIPTION = "personaDescription"
        const val EXTRA_OPERATION_ID = "v5OperationId"
        const val EXTRA_RESOURCE_ID = "v5ResourceId"
    }

    override fun getViewBinding(): ActivityPersonaSettingBinding {
        return ActivityPersonaSettingBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<PersonaSettingViewModel> {
        return PersonaSettingViewModel::class.java
    }

    override fun initObserver() {
        viewModel.personaMaskSaveResult.observe(this) {
            saving = false
            dismissLoadingDialog()
            ToastUtil.showMessage("保存成功")
            setResult(RESULT_OK)
            finish()
        }
        viewModel.errorState.observe(this) {
            saving = false
            dismissLoadingDialog()
            ToastUtil.showMessage(it)
        }
        viewModel.apiException.observe(this) { error: ApiException ->
            saving = false
            dismissLoadingDialog()
            // Shows a generic failure text when the exception's msg is null or blank.
            ToastUtil.showMessage(error.msg.orEmpty().ifBlank { "保存失败" })
        }
    }

    override fun initData() {
        super.initData()
        FontManager.applyFont(binding.title, 2)

        // The id comes in as a string, so "42" gives 42, while a missing extra or "abc" gives 0.
        roleId = intent.getStringExtra(EXTRA_AI_ROLE_ID)?.toLongOrNull() ?: 0L
        operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
        resourceId = intent.getStringExtra(EXTRA_RESOURCE_ID).orEmpty()
        val description = intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty()
        val preference = intent.getStringExtra(EXTRA_PREFERENCE).orEmpty()
        // The screen counts as editing when either passed text is non-blank, even if the other is
        // empty.
        val isExisting = description.isNotBlank() || preference.isNotBlank()

        binding.title.text = if (isExisting) "编辑人设" else "新建人设"
        binding.etDescription.setText(description)
        binding.etPreference.setText(preference)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        if (saving) return
        val description = binding.etDescription.text.toString().trim()
        val preference = binding.etPreference.text.toString().trim()
        if (description.isEmpty()) {
            ToastUtil.showMessage("请填写人设描述")
            return
        }
        if (roleId <= 0L) {
            ToastUtil.showMessage("角色信息缺失，请返回重试")
            return
        }
        // Set before the request, so a second tap during loading returns at the first check.
        saving = true
        showLoadingDialog()
        viewModel.personaMaskSave(roleId, description, preference, operationId, resourceId)
    }
}
