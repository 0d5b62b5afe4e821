package com.prisavik.studio.data.api

/** 播种计划提交：已上传的截图地址、分享文案、所选档位 */
data class SeedSubmissionRequest(
    val evidenceImageUrls: List<String>,
    val shareContent: String,
    val selectedTierCode: String
)
