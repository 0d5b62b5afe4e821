/*
 * Uploads files one at a time under a task code and publishes every returned string together once
 * all uploads finish.
 */
package com.prisavik.studio.viewmodel

import java.io.File

/**
 * 转介绍截图上传（文件版，从服务端拿七牛凭证）。
 *
 * 逐张校验大小、申请凭证并上传，全部完成后把结果写入 referralUploadResult；任一张失败写入 errorState。
 */
fun TaskViewModel.referralUploadImages(files: List<File>, taskCode: String) {
    launchRequest({
        val out = mutableListOf<String>()
        for (f in files) {
            // Uploads run in list order, and an exception here ends the loop before anything is
            // published.
            out += cpaRepository.upload(taskCode, f)
        }
        // An empty file list publishes an empty list.
        referralUploadResult.value = out
    })
}
