/*
 * Helpers for repositories. requestIO runs a suspend block on the IO dispatcher and wraps its
 * outcome in a Result. handleResult unwraps a Result, rethrowing any stored failure. checkResponse
 * checks the HTTP status, then the response envelope, and either returns its data or throws
 * ApiException.
 */
package com.prisavik.studio.common.base

import com.prisavik.studio.data.exception.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 基础仓库类
 * 提供统一的IO操作和异常处理
 */
abstract class BaseRepository {

    /**
     * 执行IO操作
     */
    protected suspend fun <T> requestIO(
        block: suspend () -> T
    ): Result<T> = try {
        // block runs on Dispatchers.IO. Any Exception it throws, except cancellation, becomes
        // Result.failure instead of propagating.
        withContext(Dispatchers.IO) {
            Result.success(block())
        }
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so it is caught first and rethrown.
        // Otherwise cancellation would become a failure Result and the coroutine would not stop.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 处理API响应
     */
    protected fun <T> handleResult(result: Result<T>): T {
        return result.getOrThrow()
    }

    /**
     * 处理标准API响应
     */
    protected fun <T> checkResponse(
        code: Int,
        message: String?,
        body: BaseResponse<T>?
    ): T {
        // Example: HTTP 200 with body.code 401 throws ApiException(401, body.message), while HTTP
        // 500 throws ApiException(500, message or the default text). A successful envelope with
        // null data also throws, so this check only suits responses that carry data.
        if (code != 200) {
            throw ApiException(code, message ?: "HTTP请求失败")
        }
        if (body == null) {
            throw ApiException(code, "响应体为空")
        }
        if (body.code != 200) {
            throw ApiException(body.code, body.message)
        }
        if (body.data == null) {
            throw ApiException(body.code, "数据为空")
        }
        return body.data
    }
}
