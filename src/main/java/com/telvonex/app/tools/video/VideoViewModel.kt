/*
 * Holds Compose state for the video screen. parse() resolves the input in viewModelScope, then
 * sets result or error and clears loading, while cancel() and reset() stop the running job. The
 * download calls use the current result's platform and title to queue files through
 * DownloadCenter.
 */
package com.telvonex.app.tools.video

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvonex.app.core.Kind
import com.telvonex.app.core.Option
import com.telvonex.app.core.ParseResult
import com.telvonex.app.tools.video.download.DownloadCenter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VideoViewModel : ViewModel() {
    var input by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var result by mutableStateOf<ParseResult?>(null)
    var selected by mutableIntStateOf(0)
    var lastClip = ""

    private var job: Job? = null
    private var runs = 0

    fun parse() {
        // Repeat taps are ignored while a parse runs, so job only ever tracks one request.
        if (loading || input.isBlank()) return
        error = null
        result = null
        loading = true
        val src = input
        val run = ++runs
        job = viewModelScope.launch {
            try {
                result = Resolver.resolve(src)
                selected = 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "解析失败"
            } finally {
                if (run == runs) loading = false
            }
        }
    }

    fun cancel() {
        job?.cancel()
        // Loading is cleared at once, because the finally block runs only after the cancelled
        // coroutine finishes.
        loading = false
    }

    fun reset() {
        job?.cancel()
        loading = false
        error = null
        result = null
    }

    fun download(ctx: Context, opt: Option) {
        val r = result ?: return
        DownloadCenter.enqueue(ctx, r.platform, r.title, opt)
    }

    fun downloadCover(ctx: Context) {
        val r = result ?: return
        val cover = r.cover ?: return
        // The cover is always queued as an image with a jpg extension, and its title gets a cover
        // suffix.
        val opt = Option("封面", Kind.IMAGE, cover, "jpg")
        DownloadCenter.enqueue(ctx, r.platform, "${r.title}_封面", opt)
    }
}
