/*
 * Lists the pages and dialogs used as tracking identifiers, each entry pairing a snake_case target
 * key with a Chinese display name in pageName.
 */
package com.prisavik.studio.manage

/**
 * 页面标识枚举
 */
enum class TrackPage(val target: String, val pageName: String) {
    RECOMMEND("recommend", "推荐页"),
    SEARCH("search", "搜索页"),
    MESSAGE("message", "消息页"),
    CHAT("chat", "聊天页"),
    MORE("more", "更多页"),
    ROLE_DETAIL("role_detail", "角色详情页"),
    MOMENTS("moments", "朋友圈页"),
    PHOTO_TOGETHER("photo_together", "合拍页"),
    VIP_PAGE("vip_page", "会员充值页"),
    MINE_PAGE("mine_page", "我的页"),
    /**
     * Unlike most entries, this one names a popup dialog rather than a full page.
     */
    FEEDBACK("feedback", "许愿与反馈弹窗"),
    CURRENCY("currency", "心动币充值页"),
    CHECKOUT("checkout", "收银台"),
    INVITE("invite", "邀请与分享页"),
    SEED_PLAN("seed_plan", "种草官计划页"),
    TASK("task", "心动任务页"),
    LUCKY_WHEEL("lucky_wheel", "大转盘页"),
    HAREM("harem", "后宫页"),
}
