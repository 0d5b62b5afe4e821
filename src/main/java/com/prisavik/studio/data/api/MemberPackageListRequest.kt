package com.prisavik.studio.data.api

/** 会员套餐列表：code 为套餐组（如 giftNewUserV42） */
data class MemberPackageListRequest(val code: String)
