package com.prisavik.studio.common.utils

import android.os.Handler
import android.os.Looper

/** 主线程 Handler */
val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
