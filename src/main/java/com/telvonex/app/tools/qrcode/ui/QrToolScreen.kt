/*
 * Shows the QR generation screen: a top bar, a GenerateTab filling the remaining height, and a
 * snackbar pinned to the bottom. The view model reports outcomes through its events flow. The
 * screen collects that flow while it stays composed, turning messages into snackbars and share
 * requests into a share intent. showMessage is also handed to GenerateTab, so its feedback appears
 * in the same host.
 */
package com.telvonex.app.tools.qrcode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvoza.app.R
import com.telvonex.app.core.ui.ToolTopBar
import com.telvonex.app.core.util.IntentUtil
import com.telvonex.app.tools.qrcode.QrEvent
import com.telvonex.app.tools.qrcode.QrViewModel
import kotlinx.coroutines.launch

@Composable
fun QrToolScreen(
    onBack: () -> Unit,
    viewModel: QrViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered once, so the same lambda is passed down on every recomposition, keeping the
    // scope, host and context it first captured. Each call launches its own coroutine because
    // showSnackbar suspends until the snackbar is dismissed.
    val showMessage: (Int) -> Unit = remember {
        { resId: Int ->
            scope.launch { snackbarHostState.showSnackbar(context.getString(resId)) }
            // Makes the lambda's result Unit instead of the Job returned by launch.
            Unit
        }
    }

    // Keyed on the view model, so collection restarts only when a different instance is supplied,
    // and stops when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is QrEvent.Message -> showMessage(event.resId)
                is QrEvent.ShareImage -> {
                    val shared = IntentUtil.shareImage(
                        context,
                        event.uri,
                        context.getString(R.string.share_image_title)
                    )
                    // A false result from shareImage turns into a failure snackbar.
                    if (!shared) showMessage(R.string.msg_share_failed)
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ToolTopBar(stringResource(R.string.tool_qr_title), onBack)
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                GenerateTab(viewModel, showMessage)
            }
        }

        // Placed after the Column in the Box, so it draws above the content.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
        )
    }
}
