/*
 * Fetches a page's HTML for the web-code screen. fetch checks input with WebCode.normalizeUrl,
 * then in viewModelScope runs Http.get. It publishes source, an info summary and a truncation flag
 * as StateFlows, and sends failures to messages as one-shot text. busy is cleared in finally on
 * every path; clear resets the three result flows but leaves busy alone.
 */
package com.telvonex.app.tools.webcode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.core.Http
import com.telvonex.app.tools.webcode.logic.WebCode

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class WebCodeViewModel : ViewModel() {

    private val _source = MutableStateFlow<String?>(null)
    val source: StateFlow<String?> = _source.asStateFlow()

    /** “状态 200 · 4321 字符 · 标题：xxx · 网址” */
    private val _info = MutableStateFlow<String?>(null)
    val info: StateFlow<String?> = _info.asStateFlow()

    private val _truncated = MutableStateFlow(false)
    val truncated: StateFlow<Boolean> = _truncated.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * With no replay, messages emitted while nothing collects are dropped; up to 8 are buffered
     * for slow collectors.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** 截断上限：超长源码只保留前 maxChars 个字符。 */
    private val maxChars = 200_000

    fun clear() {
        _source.value = null
        _info.value = null
        _truncated.value = false
    }

    fun fetch(input: String) {
        val r = WebCode.normalizeUrl(input)
        if (r is WebCode.UrlResult.Failed) {
            viewModelScope.launch { _messages.emit(r.message) }
            return
        }
        val url = (r as WebCode.UrlResult.Ok).url
        viewModelScope.launch {
            _busy.value = true
            // Earlier results are reset before the request so the previous page is not shown
            // during a new fetch.
            _source.value = null
            _info.value = null
            _truncated.value = false
            try {
                val resp = Http.get(url)
                if (resp.code !in 200..299) {
                    _messages.emit("请求失败：HTTP ${resp.code}")
                    // An early return still passes through finally, so busy is reset.
                    return@launch
                }
                val body = resp.body
                if (body.isBlank()) {
                    _messages.emit("这个页面没有源码内容（空响应）")
                    return@launch
                }
                val title = WebCode.extractTitle(body)
                buildString {
                    append("状态 ${resp.code} · ${body.length} 字符")
                    if (title != null) append(" · 标题：$title")
                    // The summary uses the response's url rather than the normalized input.
                    append(" · ${resp.url}")
                }.let { _info.value = it }
                if (body.length > maxChars) {
                    _source.value = body.take(maxChars)
                    _truncated.value = true
                } else {
                    _source.value = body
                }
            } catch (e: Exception) {
                _messages.emit("拉取失败：${e.message ?: "网络错误"}")
            } finally {
                _busy.value = false
            }
        }
    }
}
