/*
 * Ad event kinds; each type string equals its constant's name.
 */
package com.prisavik.studio.ad

/** 广告行为：请求、展示、点击、看完关闭、未看完跳过 */
enum class AdBehavior(val type: String) {
    AD_REQUEST("AD_REQUEST"),
    AD_SHOW("AD_SHOW"),
    AD_CLICK("AD_CLICK"),
    AD_CLOSE("AD_CLOSE"),
    AD_SKIP("AD_SKIP")
}
