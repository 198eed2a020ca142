/*
 * Renders the QR scan flow as a set of panels, with the view model's scanState choosing which one
 * shows: an idle entry card, a camera panel that handles permission and hosts the live viewport, a
 * loading card for a picked photo, and a result card. Every panel reports back only through
 * view-model callbacks (openCamera, clearScan, onCameraResult, scanImage), so the view model owns
 * all state transitions and this code only reads the state and renders it. The camera panel keeps
 * its own permission state, re-reads it on each resume, and swaps between an info card and the
 * viewport. Each result is classified once per text by LinkSafety into a ContentKind. That
 * ContentKind selects the label, the notes, and whether an open-link button appears. User feedback
 * goes through the showMessage callback as string resource ids.
 */
package com.telvonex.app.tools.qrcode.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvoza.app.R
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.core.util.IntentUtil
import com.telvonex.app.core.util.findActivity
import com.telvonex.app.tools.qrcode.QrViewModel
import com.telvonex.app.tools.qrcode.ScanState
import com.telvonex.app.tools.qrcode.logic.ContentKind
import com.telvonex.app.tools.qrcode.logic.LinkSafety
import com.telvonex.app.ui.theme.ZShape
import kotlin.math.min

/*
 * Camera scan panel and viewport for the QR "Scan" mode.
 *
 * Public API: [CameraScanSection]
 *
 * Input: [QrViewModel] for scan state, [showMessage] for snackbar feedback.
 */

/** Scan section that shows the camera trigger button and the viewfinder/result once scanning begins. */
@Composable
internal fun CameraScanSection(viewModel: QrViewModel, showMessage: (Int) -> Unit) {
    val scan = viewModel.scanState
    // While any scan panel is showing, back clears the scan to Idle instead of leaving the screen;
    // in Idle the handler is disabled, so back behaves normally there.
    BackHandler(enabled = scan != ScanState.Idle) {
        viewModel.clearScan()
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Exactly one panel is shown per state; Result is the only state carrying data, its
        // decoded text, and its retry goes back through openCamera rather than straight to the
        // viewport.
        when (scan) {
            ScanState.Idle -> CameraEntry(onClick = viewModel::openCamera)
            // The camera panel gets both a camera-result callback and a photo callback, so a user
            // without camera access can still scan from a picked image.
            ScanState.Camera -> CameraPanel(
                onClose = viewModel::clearScan,
                onCameraResult = viewModel::onCameraResult,
                onPhoto = viewModel::scanImage,
                showMessage = showMessage,
            )
            // The loading state offers only a way out, which clears the scan back to Idle.
            ScanState.PhotoLoading -> PhotoScanLoadingPanel(onClose = viewModel::clearScan)
            is ScanState.Result -> ScanResultPanel(
                text = scan.text,
                onClose = viewModel::clearScan,
                onRetry = viewModel::openCamera,
                showMessage = showMessage,
            )
        }
    }
}

/**
 * The whole row is a single clickable with a button role, so accessibility services announce it as
 * one button; the icon has no description because the two texts beside it carry the meaning.
 */
@Composable
private fun CameraEntry(onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ZShape)
            .background(colors.surfaceContainer)
            .border(1.dp, colors.outlineVariant, ZShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(colors.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_photo_camera),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = colors.onPrimaryContainer,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(R.string.scan_camera_title),
                color = colors.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.scan_camera_desc),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * True only when the camera permission is currently granted; it is called at first composition and
 * again on each resume, because the user can change the grant in system settings while the app is
 * in the background.
 */
private fun isCameraGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Because this extends ColumnScope, its content goes straight into the parent Column with its 10dp
 * spacing, and the close button can use align(CenterHorizontally).
 */
@Composable
private fun ColumnScope.CameraPanel(
    onClose: () -> Unit,
    onCameraResult: (String) -> Unit,
    onPhoto: (Uri) -> Unit,
    showMessage: (Int) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Queried once while the panel stays in composition; when it is false, the permission flow
    // never runs and only the photo option and the close button remain.
    val hasCamera = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Plain remember, not saveable: the value is always recomputed from the system on recreation
    // and on resume, so saving it would add nothing.
    var granted by remember { mutableStateOf(isCameraGranted(context)) }
    // Kept through configuration changes by rememberSaveable, so rotating the device does not
    // launch the permission dialog again from the LaunchedEffect below.
    var requested by rememberSaveable { mutableStateOf(false) }
    // Marks that a permission dialog has returned at least once; together with the rationale
    // check, it separates "never asked" from "refused with no rationale left to show".
    var denied by rememberSaveable { mutableStateOf(false) }
    // GetContent returns null when the user backs out of the picker; that case is ignored and the
    // panel stays as it was.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) onPhoto(uri) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        granted = ok
        // Set on any dialog result, granted or not; it is only read in the else branch below,
        // where granted is false anyway.
        denied = true
    }

    // Re-read the grant on every resume, e.g. after returning from system settings.
    DisposableEffect(lifecycleOwner) {
        // The observer writes straight into the granted state, so a grant made in system settings
        // switches this panel to the viewport on return without any tap.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = isCameraGranted(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from outliving the panel and writing state
        // after the panel leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, this runs each time the panel enters composition; the three checks limit the
    // automatic prompt to once per saved state and skip it on devices without a camera.
    LaunchedEffect(Unit) {
        if (hasCamera && !granted && !requested) {
            requested = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    when {
        !hasCamera -> InfoCard(
            title = stringResource(R.string.scan_camera_title),
            body = stringResource(R.string.scan_no_camera),
        )
        // The viewport appears only when a camera exists and permission is granted; it carries its
        // own close overlay, which is why the text button at the bottom is hidden in this case.
        granted -> CameraViewport(onClose, onCameraResult, showMessage)
        else -> {
            // Once denied without a rationale to show, the button routes to the app settings
            // instead of the permission launcher.
            val shouldExplain = context.findActivity()?.let {
                ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
            } == true
            // Worked cases: on a first visit denied is false, so the normal body and Allow button
            // show; after one refusal Android typically reports a rationale, so Allow stays; after
            // a refusal with no rationale to show, blocked is true and the button opens app
            // settings.
            val blocked = denied && !shouldExplain
            InfoCard(
                title = stringResource(R.string.scan_permission_title),
                body = stringResource(
                    if (blocked) R.string.scan_permission_blocked_body
                    else R.string.scan_permission_body,
                ),
            ) {
                if (blocked) {
                    Button(
                        onClick = {
                            if (!IntentUtil.openAppSettings(context)) {
                                showMessage(R.string.msg_open_settings_failed)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.action_open_settings)) }
                } else {
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.action_allow_camera)) }
                }
            }
        }
    }
    // The photo option appears in every camera-panel branch, including no camera, no permission
    // and the live viewport.
    OutlinedButton(
        onClick = { pickImage.launch("image/*") },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.action_scan_from_photo)) }
    // This is true exactly when the viewport is not shown, so the close action never appears
    // twice.
    if (!granted || !hasCamera) {
        TextButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text(stringResource(R.string.action_close_camera)) }
    }
}

/**
 * Shown in the PhotoLoading state; its single action calls the same onClose as the other panels,
 * even though it is labelled as clear.
 */
@Composable
private fun ColumnScope.PhotoScanLoadingPanel(onClose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ZShape)
            .background(colors.surfaceContainer)
            .border(1.dp, colors.outlineVariant, ZShape)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        CircularProgressIndicator()
        Text(
            stringResource(R.string.scan_photo_loading),
            color = colors.onSurface,
        )
        TextButton(onClick = onClose) {
            Text(stringResource(R.string.action_clear))
        }
    }
}

@Composable
private fun CameraViewport(
    onClose: () -> Unit,
    onCameraResult: (String) -> Unit,
    showMessage: (Int) -> Unit,
) {
    // Both flags live only as long as the viewport; leaving and re-entering the panel starts again
    // with the torch off and no torch button.
    var torchOn by remember { mutableStateOf(false) }
    var hasTorch by remember { mutableStateOf(false) }
    // aspectRatio(3f / 4f) derives height from width, so 360dp wide gives 480dp tall; the clip
    // keeps the camera preview inside the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .clip(MaterialTheme.shapes.large)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scanner reports torch support through onTorchAvailable and takes the torch flag as
        // input, so the toggle takes effect when recomposition passes it a new value; on error it
        // shows msg_camera_failed and then closes the scan.
        CameraScanner(
            modifier = Modifier.fillMaxSize(),
            torch = torchOn,
            onTorchAvailable = { hasTorch = it },
            onResult = onCameraResult,
            onError = {
                showMessage(R.string.msg_camera_failed)
                onClose()
            },
        )
        // Drawn after the scanner so it paints over the preview; the buttons and hint declared
        // after it sit above both.
        ViewfinderOverlay(Modifier.fillMaxSize())

        OverlayIconButton(
            iconRes = R.drawable.ic_close,
            description = stringResource(R.string.action_close_camera),
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
        )
        // The torch button exists only after the scanner reports a torch; its icon and label name
        // the action a tap will take, not the current state.
        if (hasTorch) {
            OverlayIconButton(
                iconRes = if (torchOn) R.drawable.ic_flash_off else R.drawable.ic_flash_on,
                description = stringResource(
                    if (torchOn) R.string.action_torch_off else R.string.action_torch_on,
                ),
                onClick = { torchOn = !torchOn },
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
            )
        }
        // The half-transparent black pill keeps the white hint readable over any preview content.
        Text(
            text = stringResource(R.string.scan_camera_hint),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Translucent button used for the viewport's close and torch actions. */
@Composable
private fun OverlayIconButton(
    iconRes: Int,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The button shows only an icon, so the description passed here is its only accessible label.
    IconButton(
        onClick = onClick,
        modifier = modifier,
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = Color.Black.copy(alpha = 0.5f),
            contentColor = Color.White,
        ),
    ) {
        Icon(painterResource(iconRes), description)
    }
}

/** Corner-bracket frame marking where the code should sit. */
@Composable
private fun ViewfinderOverlay(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The square frame is 62% of the shorter side, centred: a 300×400 px canvas gives a frame
        // of 186, left 57 and top 107, and each corner arm is 0.18 × 186 ≈ 33.5 px.
        val frame = min(size.width, size.height) * 0.62f
        val left = (size.width - frame) / 2f
        val top = (size.height - frame) / 2f
        val arm = frame * 0.18f
        val stroke = 4.dp.toPx()
        // Each call anchors at one corner of the square; its sign pair points both arms inward, so
        // (1, 1) is top-left and (-1, -1) is bottom-right.
        drawCornerLines(arm, stroke, left, top, 1f, 1f)
        drawCornerLines(arm, stroke, left + frame, top, -1f, 1f)
        drawCornerLines(arm, stroke, left, top + frame, 1f, -1f)
        drawCornerLines(arm, stroke, left + frame, top + frame, -1f, -1f)
    }
}

/**
 * Draws an L of two white, round-capped lines from (x, y): a horizontal arm in direction dx and a
 * vertical arm in direction dy; any sign value other than 1 or -1 would scale the arm length.
 */
private fun DrawScope.drawCornerLines(
    arm: Float,
    stroke: Float,
    x: Float,
    y: Float,
    dx: Float,
    dy: Float,
) {
    drawLine(Color.White, Offset(x, y), Offset(x + dx * arm, y), stroke, cap = StrokeCap.Round)
    drawLine(Color.White, Offset(x, y), Offset(x, y + dy * arm), stroke, cap = StrokeCap.Round)
}

@Composable
private fun ColumnScope.ScanResultPanel(
    text: String,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    showMessage: (Int) -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Classification reruns only when the text changes, not on every recomposition.
    val kind = remember(text) { LinkSafety.classify(text) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ZShape)
            .background(colors.surfaceContainer)
            .border(1.dp, colors.outlineVariant, ZShape)
            .padding(18.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        KindLabel(kind)
        // Selection lets the user copy part of the payload; heightIn with verticalScroll caps a
        // long payload at 240dp and scrolls the rest inside the card.
        SelectionContainer {
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
                color = colors.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        KindNote(kind)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = {
                // Android 13+ shows its own clipboard confirmation.
                if (ClipboardUtil.copyText(context, text)) {
                    // The failure message shows on every version; only the success message depends
                    // on the SDK level.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        showMessage(R.string.msg_copied)
                    }
                } else {
                    showMessage(R.string.msg_copy_failed)
                }
            },
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.action_copy)) }
        // The share title is read from context inside the click handler because stringResource can
        // only be called during composition.
        OutlinedButton(
            onClick = {
                val title = context.getString(R.string.share_text_title)
                if (!IntentUtil.shareText(context, text, title)) {
                    showMessage(R.string.msg_share_failed)
                }
            },
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.action_share_text)) }
    }
    // Only web links get an open button.
    if (kind is ContentKind.WebLink) {
        // Opens kind.url, the address carried by the classified kind, not the raw text; a false
        // return reports msg_no_browser.
        Button(
            onClick = {
                if (!IntentUtil.openWebLink(context, kind.url)) {
                    showMessage(R.string.msg_no_browser)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) { Text(stringResource(R.string.action_open_link)) }
    }
    // Close returns the scan to Idle, while scan again calls openCamera, so the camera panel and
    // its permission checks run again.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(
            onClick = onClose,
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.action_close_camera)) }
        Button(
            onClick = onRetry,
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.action_rescan)) }
    }
}

/** Type label chip for a scan result. */
@Composable
private fun KindLabel(kind: ContentKind) {
    val colors = MaterialTheme.colorScheme
    // The when has no else branch, so any new ContentKind case needs its own label and colours
    // here; for OtherScheme, the scheme is formatted into the label.
    val (label, background, foreground) = when (kind) {
        is ContentKind.WebLink -> Triple(
            stringResource(R.string.kind_web),
            colors.primaryContainer,
            colors.onPrimaryContainer,
        )
        is ContentKind.OtherScheme -> Triple(
            stringResource(R.string.kind_other, kind.scheme),
            colors.secondaryContainer,
            colors.onSecondaryContainer,
        )
        ContentKind.PlainText -> Triple(
            stringResource(R.string.kind_text),
            colors.surfaceVariant,
            colors.onSurfaceVariant,
        )
    }
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(background)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = foreground,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Notes beneath a scan result, depending on its kind. */
@Composable
private fun KindNote(kind: ContentKind) {
    val colors = MaterialTheme.colorScheme
    // This when is exhaustive as well; PlainText adds nothing below the result text.
    when (kind) {
        is ContentKind.WebLink -> {
            Text(
                stringResource(R.string.result_host, kind.host),
                color = colors.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The warning, in the error colour, sits between the host line and the general web
            // note, and appears only when kind.hasUserInfo is set.
            if (kind.hasUserInfo) {
                Text(
                    stringResource(R.string.result_userinfo_warning),
                    color = colors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                stringResource(R.string.result_web_note),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        is ContentKind.OtherScheme -> Text(
            stringResource(R.string.result_other_note),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        ContentKind.PlainText -> Unit
    }
}

/**
 * A shared card for the no-camera and permission messages; actions defaults to empty, so the
 * no-camera card shows only a title and a body.
 */
@Composable
private fun InfoCard(
    title: String,
    body: String,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ZShape)
            .background(colors.surfaceContainer)
            .border(1.dp, colors.outlineVariant, ZShape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = colors.onSurface, style = MaterialTheme.typography.titleMedium)
        Text(body, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The actions run in the card's ColumnScope, so buttons get the 12dp spacing and can fill
        // the card width.
        actions()
    }
}
