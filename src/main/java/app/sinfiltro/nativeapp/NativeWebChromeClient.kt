/*
 * Connects the WebView's file chooser and its camera and microphone requests to activity-result
 * launchers. The waiting WebView callback or PermissionRequest is parked in Compose state until a
 * result arrives, and only one of each is held at a time.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

class NativeWebChromeClient(
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val ctx: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingWebPermission: MutableState<PermissionRequest?>
) : WebChromeClient() {
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A new chooser first answers any earlier unanswered callback with null before replacing
        // it, so the WebView is not left waiting on a dropped callback. FileChooserParams is
        // ignored, and every file type is offered.
        fileCallback.value?.onReceiveValue(null)
        fileCallback.value = callback
        filePicker.launch("*/*")
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val needed = mutableListOf<String>()
        if (
            request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) needed.add(Manifest.permission.CAMERA)
        if (
            request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) needed.add(Manifest.permission.RECORD_AUDIO)
        // When the app already holds every Android permission it needs, all requested resources
        // are granted, including any besides video and audio capture.
        if (needed.isEmpty()) request.grant(request.resources)
        else {
            // Granted later, once the runtime permissions come back
            pendingWebPermission.value = request
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // The field is cleared only if the canceled request is the one parked, so a newer pending
        // request is kept.
        if (pendingWebPermission.value == request) pendingWebPermission.value = null
    }
}
