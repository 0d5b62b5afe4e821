/*
 * Edits a custom role's fields and sends an update request when a role id arrived, otherwise a
 * create request. In edit mode initData asks for the role's detail, and its observer fills the
 * form and keeps the old images for the save. Picking an image checks its size, prepares the file,
 * previews it locally and uploads it. The submit button stays disabled from the upload start until
 * its result or error arrives, and again from a save until its result or an error arrives. The
 * save result sets the activity result and closes the page.
 */
package com.prisavik.studio.ui.activity.square

import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.QiniuUploader
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.api.CustomRoleCreateV5Request
import com.prisavik.studio.data.api.CustomRoleUpdateRequest
import com.prisavik.studio.data.model.remote.square.CustomRoleDetailData
import com.prisavik.studio.databinding.ActivityCreateRoleBinding
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.viewmodel.square.CreateRoleViewModel

/**
 * 创建 / 编辑自定义角色。
 * 从引导页进入时带 extra_from_guide 与 extra_guide_gender（用户性别，1 男，0 女），创建后进入首页；
 * 从角色中心编辑时带 extra_role_id 与编辑解锁的 extra_operation_id / extra_resource_id，
 * 保存后以 extra_updated_* 回传名称、背景图与性别（0 男，1 女）。
 * 从相册选的形象图上传后作为角色的头像与背景图。
 */
class CreateRoleActivity : BaseActivity<ActivityCreateRoleBinding, CreateRoleViewModel>() {

    private var fromGuide = false
    private var roleId: String? = null
    /**
     * Passed through unchanged, and only in update requests.
     */
    private var operationId: String? = null
    private var resourceId: String? = null

    /** 角色性别：0 男，1 女 */
    private var gender = 1
    /** 编辑时原有的头像与背景图，保存时原样带回 */
    private var detail: CustomRoleDetailData? = null
    /** 本次选择并上传好的形象图地址 */
    private var picture: String? = null

    /**
     * A cancelled picker gives a null uri and nothing changes.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        if (!QiniuUploader.isImageSizeValid(this, uri)) {
            ToastUtil.showMessage("单张图片不能超过5MB")
            return@registerForActivityResult
        }
        // A null prepared file stops here, and the previous picture stays in effect.
        val file = QiniuUploader.prepareUploadFile(this, uri) ?: run {
            ToastUtil.showMessage("图片处理失败")
            return@registerForActivityResult
        }
        // 先显示本地图片，上传完成前不能保存
        GlideUtil.loadImage(this, uri.toString(), binding.roleImg)
        binding.submit.isEnabled = false
        // Until the upload result arrives, picture still holds the previous upload or null.
        viewModel.uploadImage(file)
    }

    override fun getViewBinding(): ActivityCreateRoleBinding = ActivityCreateRoleBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<CreateRoleViewModel> = CreateRoleViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.customRoleDetailResult.observe(this) {
            detail = it
            binding.roleName.setText(it.aiName)
            binding.introduction.setText(it.introduction)
            binding.prompt.setText(it.prompt)
            binding.openingRemarks.setText(it.openingRemarks)
            // A null gender from the server keeps the current selection.
            selectGender(it.gender ?: gender)
            // The background image is preferred for the preview, then the avatar.
            GlideUtil.loadImage(this, it.bgImg ?: it.avatar, binding.roleImg)
        }
        viewModel.uploadImageResult.observe(this) {
            picture = it
            binding.submit.isEnabled = true
        }
        viewModel.uploadImageError.observe(this) {
            binding.submit.isEnabled = true
            ToastUtil.showMessage("图片上传失败：$it")
        }
        viewModel.customRoleSaveResult.observe(this) { id ->
            binding.submit.isEnabled = true
            if (roleId != null) {
                ToastUtil.showMessage("保存成功")
                setResult(RESULT_OK, Intent().apply {
                    putExtra("extra_updated_role_id", id)
                    putExtra("extra_updated_role_name", binding.roleName.text.toString().trim())
                    // Falls back to the old background when no new picture was uploaded during
                    // this edit.
                    putExtra("extra_updated_bg_img", picture ?: detail?.bgImg)
                    putExtra("extra_updated_gender", gender)
                })
            } else {
                ToastUtil.showMessage("创建成功")
                setResult(RESULT_OK, Intent().putExtra("extra_created_role_id", id))
                // Only a create from the guide opens the main screen, and this page finishes right
                // after.
                if (fromGuide) startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
        // Any view-model error re-enables submit, so a failed load or save can be tried again.
        viewModel.errorState.observe(this) {
            binding.submit.isEnabled = true
            ToastUtil.showMessage(it)
        }
    }

    override fun initData() {
        super.initData()
        fromGuide = intent.getBooleanExtra("extra_from_guide", false)
        // A blank id counts as absent, so the page opens in create mode.
        roleId = intent.getStringExtra("extra_role_id")?.takeIf { it.isNotBlank() }
        operationId = intent.getStringExtra("extra_operation_id")
        resourceId = intent.getStringExtra("extra_resource_id")
        // 引导页传的是用户性别，默认创建异性角色：男用户(1) → 女角色(1)，女用户(0) → 男角色(0)
        if (fromGuide) gender = if (intent.getIntExtra("extra_guide_gender", 0) == 1) 1 else 0
        // Runs outside the guide as well, so the selection starts at female (1) until the detail
        // arrives.
        selectGender(gender)
        binding.title.text = if (roleId != null) "编辑角色" else "创建角色"
        // Only edit mode loads the detail. Create mode starts with an empty form.
        roleId?.let { viewModel.customRoleDetail(it) }
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.genderBoy.setOnClickListener { selectGender(0) }
        binding.genderGirl.setOnClickListener { selectGender(1) }
        binding.roleImg.setOnClickListener { pickImageLauncher.launch("image/*") }
        binding.submit.setOnClickListener { submit() }
    }

    private fun selectGender(value: Int) {
        gender = value
        // Only the chosen option gets the button background, and resource 0 clears the other one.
        binding.genderBoy.setBackgroundResource(if (value == 0) R.drawable.bg_button else 0)
        binding.genderGirl.setBackgroundResource(if (value == 1) R.drawable.bg_button else 0)
    }

    private fun submit() {
        val name = binding.roleName.text.toString().trim()
        if (name.isEmpty()) {
            ToastUtil.showMessage("请输入角色名称")
            return
        }
        // Blank optional fields are sent as null rather than as empty strings.
        val introduction = binding.introduction.text.toString().trim().ifEmpty { null }
        val prompt = binding.prompt.text.toString().trim().ifEmpty { null }
        val openingRemarks = binding.openingRemarks.text.toString().trim().ifEmpty { null }
        // Turned back on only by a result or error observer, which blocks a second submission
        // while one is pending.
        binding.submit.isEnabled = false
        val id = roleId
        if (id != null) {
            // Without a new picture the old avatar and background are sent back, and the old voice
            // type and unlock ids are kept.
            viewModel.customRoleUpdate(
                CustomRoleUpdateRequest(
                    id, name, gender, picture ?: detail?.avatar, picture ?: detail?.bgImg, introduction, prompt,
                    openingRemarks, detail?.voiceType, operationId, resourceId
                )
            )
        } else {
            // A create uses the uploaded picture for both avatar and background, and null for both
            // when none was picked.
            viewModel.customRoleCreate(
                CustomRoleCreateV5Request(name, gender, picture, picture, introduction, prompt, openingRemarks)
            )
        }
    }
}
