/*
 * Builds one shared Retrofit instance lazily. The first createService call builds retrofit, which
 * builds baseUrl and client in turn, and every service made after that shares the same client and
 * header interceptor.
 */
package com.prisavik.studio.data.api.config

import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit 配置。服务器地址是设置项：系统属性 server.url 优先，否则取 R.string.server_url；
 * 已登录时每个请求带 token 请求头
 */
object RetrofitConfig {

    val baseUrl: String by lazy {
        // Evaluated once, on first use, so setting server.url later has no effect in this process.
        System.getProperty("server.url") ?: App.instance.getString(R.string.server_url)
    }

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = SpUtil.getString(App.instance, "TOKEN")
                val request = chain.request().newBuilder()
                    .header("channel", App.channel)
                // The token is read on each request, so login and logout apply without rebuilding
                // the client; an empty token sends no token header.
                if (!token.isNullOrEmpty()) request.header("token", token)
                chain.proceed(request.build())
            }
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> createService(service: Class<T>): T = retrofit.create(service)
}
