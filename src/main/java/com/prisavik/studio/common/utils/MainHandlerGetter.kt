package com.prisavik.studio.common.utils

import android.os.Handler

/** 主线程 Handler（Java 风格取法；与 mainHandler 同一个） */
fun getMainHandler(): Handler = mainHandler
