/*
 * Shows a full-screen crop editor for a request read from the launch intent and reports the
 * outcome through the activity result, then finishes. onCreate either ends at once or builds the
 * screen with three callbacks. CropScreen turns the request into crop state, a Cropper canvas and
 * a row of Controls. Pressing confirm starts a coroutine that crops and encodes, writes the bytes
 * out, and routes the outcome to the success, failure or cancel callback. Only cancel sets
 * RESULT_CANCELED; failure also sets RESULT_OK, so callers must read the returned intent to tell
 * success from failure.
 */
package com.github.skydoves.crayfish.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.encode.EncodeOptions
import com.github.skydoves.crayfish.ui.AspectRatio
import com.github.skydoves.crayfish.ui.CropGestures
import com.github.skydoves.crayfish.ui.CropResult
import com.github.skydoves.crayfish.ui.CropShape
import com.github.skydoves.crayfish.ui.CropStatus
import com.github.skydoves.crayfish.ui.Cropper
import com.github.skydoves.crayfish.ui.rememberCropState
import kotlinx.coroutines.launch

/**
 * A full-screen cropping [Activity]. Reads a [CropImageRequest] from the launch [Intent], shows the
 * interactive canvas plus crop/cancel actions, and responds through the standard Activity-result
 * channel.
 */
public class CropImageActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing intent or a null result from readRequest cancels and finishes before any content
    // is set, so the screen never runs without a request.
    val request = intent?.let(::readRequest)
    if (request == null) {
      setResult(Activity.RESULT_CANCELED)
      finish()
      return
    }
    setContent {
      MaterialTheme(colorScheme = darkColorScheme()) {
        // Each callback sets the result and then calls finish, so the first callback to fire
        // decides what the caller receives.
        CropScreen(
          request = request,
          onCancel = {
            setResult(Activity.RESULT_CANCELED)
            finish()
          },
          onSuccess = { uri, size, region ->
            setResult(
              Activity.RESULT_OK,
              Intent().putSuccess(uri = uri, size = size, region = region),
            )
            finish()
          },
          onFailure = { reason ->
            setResult(
              Activity.RESULT_OK,
              Intent().putFailure(reason),
            )
            finish()
          },
        )
      }
    }
  }

  @Composable
  private fun CropScreen(
    request: CropImageRequest,
    onCancel: () -> Unit,
    onSuccess: (Uri, ImageSize, ImageRegion) -> Unit,
    onFailure: (CropResult.Failure.Reason) -> Unit,
  ) {
    val scope = rememberCoroutineScope()
    val context = this@CropImageActivity
    // The source bytes are read lazily through the activity's context when the engine asks for them.
    val source =
      remember(request.source) {
        // Keyed on the source URI, so the loader is rebuilt only when that URI changes; its string
        // form is passed as the loader's key.
        CropSource.Loader(request.source.toString()) { readSourceBytes(context, request.source) }
      }
    // A null, zero or negative ratio gives Free. For example, 1.5f gives Fixed(1.5f), and 0f gives
    // Free.
    val aspect =
      request.aspectRatio?.takeIf { it > 0f }?.let { AspectRatio.Fixed(it) } ?: AspectRatio.Free
    val cropState = rememberCropState(source = source, aspectRatio = aspect)
    // The requested mask is applied to the state on every composition.
    cropState.shape =
      when (request.mask) {
        CropMask.Rectangle ->
          CropShape.Rectangle

        CropMask.Circle ->
          CropShape.Circle

        CropMask.RoundedRectangle ->
          CropShape.RoundedRectangle(request.cornerRadiusDp.dp)
      }
    // Set while a crop runs, so the confirm button is disabled and its label changes, which blocks
    // a second crop from starting.
    var cropping by remember { mutableStateOf(false) }

    Column(
      modifier =
        Modifier.fillMaxSize()
          .background(MaterialTheme.colorScheme.background)
          .safeDrawingPadding()
    ) {
      // The canvas takes all height the controls leave free; Zoomable is used only when the
      // request enables gestures.
      Cropper(
        state = cropState,
        modifier = Modifier.weight(1f).fillMaxWidth(),
        gestures = if (request.gesturesEnabled) CropGestures.Zoomable else CropGestures.Default,
      )
      // Confirm works only while no crop is running and the state reports Ready.
      Controls(
        cropping = cropping,
        confirmEnabled = !cropping && cropState.status is CropStatus.Ready,
        onCancel = onCancel,
        onConfirm = {
          cropping = true
          scope.launch {
            // Suspends until the engine returns success, failure or cancellation; the format and
            // quality come straight from the request.
            val encoded = cropState.crop(options = EncodeOptions(request.format, request.quality))
            when (encoded) {
              is CropResult.Failure -> onFailure(encoded.reason)
              CropResult.Cancelled -> onCancel()
              is CropResult.Success -> {
                val uri = writeResult(context, encoded.bytes, request.format)
                // A null URI from writeResult is reported as EncodeFailed, even though the
                // encoding itself succeeded.
                if (uri == null) {
                  onFailure(CropResult.Failure.Reason.EncodeFailed)
                } else {
                  onSuccess(uri, encoded.size, encoded.region)
                }
              }
            }
            // Runs after whichever callback handled the result.
            cropping = false
          }
        },
      )
    }
  }

  @Composable
  private fun Controls(
    cropping: Boolean,
    confirmEnabled: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Both buttons have weight 1f, so they split the row width equally after the 12dp gap.
      TextButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
        Text("Cancel")
      }
      Button(
        onClick = onConfirm,
        enabled = confirmEnabled,
        modifier = Modifier.weight(1f),
      ) {
        Text(if (cropping) "Cropping…" else "Crop")
      }
    }
  }
}
