/*
 * Holds the state of the URL shortening screen, with settings and history loaded from
 * ShortUrlStore at construction and saved back on every change. shorten validates and normalizes
 * the input, reuses a matching history entry when it can, and otherwise launches a coroutine that
 * calls ShortenerEngine. It then publishes the result or an error and prepends the new entry to
 * history. A generation counter shared by shorten and cancel keeps a stale coroutine from clearing
 * the loading flag of a newer request.
 */
package com.telvonex.app.tools.shorturl

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShortUrlViewModel(app: Application) : AndroidViewModel(app) {

    private val store = ShortUrlStore(app)

    var input by mutableStateOf("")
    var alias by mutableStateOf("")
    /**
     * Setters are private so that changes go through selectService, updateCustomTemplate and
     * updateAutoCopy, which also persist the value.
     */
    var service by mutableStateOf(store.loadService())
        private set
    var customTemplate by mutableStateOf(store.loadCustomTemplate())
        private set
    var autoCopy by mutableStateOf(store.loadAutoCopy())
        private set

    var loading by mutableStateOf(false)
        internal set
    var progressText by mutableStateOf("")
        internal set
    var result by mutableStateOf<UiResult?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        internal set

    /**
     * Newest first, unique by shortUrl and capped at MAX_HISTORY entries by addHistory, and saved
     * to the store after every change.
     */
    val history = mutableStateListOf<HistoryItem>().apply { addAll(store.loadHistory()) }

    private var job: Job? = null
    /**
     * Incremented by each launched request and by each cancel. For example, a request captures 1
     * and cancel raises it to 2, so that request's finally block sees 1 ≠ 2 and leaves loading
     * alone.
     */
    private var generation = 0

    val aliasSupported: Boolean
        get() = ShortenerEngine.supportsAlias(service, customTemplate)

    fun selectService(s: ServiceId) {
        service = s
        store.saveService(s)
    }

    fun updateCustomTemplate(value: String) {
        customTemplate = value
        store.saveCustomTemplate(value)
    }

    fun updateAutoCopy(value: Boolean) {
        autoCopy = value
        store.saveAutoCopy(value)
    }

    fun clearOutput() {
        result = null
        error = null
    }

    /** 生成短链：在 viewModelScope 中请求，结果与进度写回 mutableState */
    fun shorten() {
        // A second tap while a request runs is ignored rather than queued.
        if (loading) return
        error = null
        result = null

        val longUrl = UrlUtils.normalize(input)
        if (longUrl == null) {
            error = "请输入有效的网址，例如 https://example.com/abc"
            return
        }
        val finalAlias = alias.trim()
        if (aliasSupported && finalAlias.isNotEmpty() && !UrlUtils.isValidAlias(finalAlias)) {
            error = "自定义后缀需为 5–30 位字母、数字或下划线"
            return
        }
        // 服务不支持自定义后缀时，忽略后缀
        val usedAlias = if (aliasSupported) finalAlias else ""
        // The field is rewritten with the normalized URL, so it shows exactly what was sent.
        input = longUrl

        val currentService = service
        // 命中历史（且未指定自定义后缀、非自定义服务）直接复用，不重复请求
        if (usedAlias.isEmpty() && currentService != ServiceId.Custom) {
            // History is newest first, so this picks the latest entry for the same long URL and
            // service label.
            val cached = history.firstOrNull { it.longUrl == longUrl && it.service == currentService.label }
            if (cached != null) {
                showResult(longUrl, cached.shortUrl, cached.service, fromHistory = true)
                return
            }
        }

        loading = true
        progressText = "正在生成…"
        val myGen = ++generation
        job = viewModelScope.launch {
            try {
                val res = ShortenerEngine.shorten(
                    longUrl = longUrl,
                    alias = usedAlias,
                    service = currentService,
                    customTemplate = customTemplate,
                    onTrying = { s -> progressText = "正在使用 ${s.label}…" },
                )
                // The label comes from the engine's result rather than the selected service.
                showResult(longUrl, res.shortUrl, res.service.label, fromHistory = false)
                addHistory(
                    HistoryItem(
                        longUrl = longUrl,
                        shortUrl = res.shortUrl,
                        service = res.service.label,
                        time = System.currentTimeMillis(),
                    )
                )
            } catch (e: ShortenException) {
                error = e.message
            } catch (ce: CancellationException) {
                // Rethrown so that cancellation is not caught below and reported as a failure.
                throw ce
            } catch (e: Exception) {
                error = "生成失败：${e.message ?: e.javaClass.simpleName}"
            } finally {
                if (myGen == generation) loading = false
            }
        }
    }

    /** 停止等待（递增代次使在途任务不再改动 loading，并取消协程） */
    fun cancel() {
        generation++
        job?.cancel()
        job = null
        // Cleared here because the cancelled coroutine no longer may clear it.
        loading = false
    }

    /** 接收分享文本：提取 URL 并立即生成 */
    fun onSharedText(text: String) {
        cancel()
        // If no URL is found, the trimmed text, capped at 2048 characters, is used, and shorten
        // then rejects it if it is invalid.
        val url = UrlUtils.extractUrl(text) ?: text.trim().take(2048)
        input = url
        alias = ""
        shorten()
    }

    fun useHistory(item: HistoryItem) {
        cancel()
        input = item.longUrl
        alias = ""
        error = null
        // 同一短链仅展示，不写进 history
        result = UiResult(item.longUrl, item.shortUrl, item.service, true, false)
    }

    fun deleteHistory(item: HistoryItem) {
        // This saves a copy of the list rather than the observable state list itself.
        history.remove(item)
        store.saveHistory(history.toList())
    }

    fun clearHistory() {
        history.clear()
        store.saveHistory(emptyList())
    }

    private fun showResult(longUrl: String, shortUrl: String, serviceLabel: String, fromHistory: Boolean) {
        // The copy is only attempted when autoCopy is on, and the flag records whether it
        // succeeded.
        val copied = autoCopy && Actions.copy(getApplication(), shortUrl)
        result = UiResult(longUrl, shortUrl, serviceLabel, fromHistory, copied)
    }

    private fun addHistory(item: HistoryItem) {
        // Drops any older entry with the same short URL, so a repeated result moves to the top
        // instead of appearing twice.
        history.removeAll { it.shortUrl == item.shortUrl }
        history.add(0, item)
        // Trims from the end, which removes the oldest entries.
        while (history.size > MAX_HISTORY) history.removeAt(history.lastIndex)
        store.saveHistory(history.toList())
    }

    private companion object {
        const val MAX_HISTORY = 100
    }
}
