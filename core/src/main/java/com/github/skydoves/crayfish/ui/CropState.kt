/*
 * Holds one crop session as Compose state. load decodes the source off the main thread and sets
 * the largest centred frame with the requested ratio. move and zoom then adjust that frame in
 * source pixels while keeping it inside the image, and crop cuts out the rounded region, clears
 * what lies outside the shape and encodes the result. Until load has set an image, move and zoom
 * do nothing and crop fails. rememberCropState creates one state per source and ratio and starts
 * its load.
 */
package com.github.skydoves.crayfish.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.runtime.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.Dp
import com.github.skydoves.crayfish.decode.*
import com.github.skydoves.crayfish.encode.*
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.*

/** The crop frame's width / height; [Free] keeps the image's own. */
sealed interface AspectRatio {
  data object Free : AspectRatio
  data class Fixed(val ratio: Float) : AspectRatio
}

/** A [RoundedRectangle]'s [radius] is in dp, at the device's density in source pixels. */
sealed interface CropShape {
  data object Rectangle : CropShape
  data object Circle : CropShape
  data class RoundedRectangle(val radius: Dp) : CropShape
}

sealed interface CropStatus {
  data object Loading : CropStatus
  data object Ready : CropStatus
  /** Loading threw, or the bytes did not decode. */
  data object Failed : CropStatus
}

/**
 * Cancelled is returned when the coroutine running crop is cancelled mid-work.
 */
sealed interface CropResult {
  class Success(val bytes: ByteArray, val size: ImageSize, val region: ImageRegion) : CropResult
  data class Failure(val reason: Reason) : CropResult {
    enum class Reason { SourceNotDecoded, EncodeFailed }
  }
  data object Cancelled : CropResult
}

class CropState internal constructor(private val aspectRatio: AspectRatio) {
  var shape: CropShape by mutableStateOf(CropShape.Rectangle)
  /**
   * Starts as Loading and is changed only by load.
   */
  var status: CropStatus by mutableStateOf(CropStatus.Loading)
    private set

  internal var image: ImageBitmap? by mutableStateOf(null)

  /** In source pixels; floats, so that small drags add up. */
  internal var frame: Rect by mutableStateOf(Rect.Zero)

  /**
   * Each edge is rounded on its own, e.g. left 10.4 gives 10 and right 30.5 gives 31.
   */
  internal val region: ImageRegion
    get() = frame.run { ImageRegion(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt()) }

  internal suspend fun load(source: CropSource) {
    val bitmap =
      try {
        // Both reading and decoding run on the IO dispatcher; decodeByteArray gives null for bytes
        // it cannot decode.
        withContext(Dispatchers.IO) {
          val bytes = when (source) { is CropSource.Loader -> source.load() }
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
      } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled load is not reported as Failed.
        throw e
      } catch (e: Exception) {
        // Any other error from the loader or the decoder is treated like undecodable bytes.
        null
      }
    if (bitmap == null) {
      status = CropStatus.Failed
      return
    }
    // The largest centred frame with the ratio.
    val w = bitmap.width.toFloat()
    val h = bitmap.height.toFloat()
    // Free takes the image's own ratio, so the frame covers the whole image.
    val ratio = (aspectRatio as? AspectRatio.Fixed)?.ratio ?: (w / h)
    // For a 100x80 image with ratio 1: min(100, 80*1) by min(80, 100/1) gives 80x80.
    val size = Size(minOf(w, h * ratio), minOf(h, w / ratio))
    frame = Rect(Offset((w - size.width) / 2, (h - size.height) / 2), size)
    // The frame is set before image and status, so once image is non-null the frame already fits
    // it.
    image = bitmap.asImageBitmap()
    status = CropStatus.Ready
  }

  /** Moves by [delta] source pixels, within the image. */
  internal fun move(delta: Offset) {
    // Before a successful load there is no image, and the call does nothing.
    val image = image ?: return
    // Each delta is clamped so the frame stops at the image edges, e.g. left 10 allows at most -10
    // in x.
    frame = frame.translate(
      delta.x.coerceIn(-frame.left, image.width - frame.right),
      delta.y.coerceIn(-frame.top, image.height - frame.bottom),
    )
  }

  /** Scales about the centre, keeping the ratio, at least a pixel and within the image. */
  internal fun zoom(factor: Float) {
    val image = image ?: return
    // The lower bound keeps the shorter side at one pixel or more; the upper bound keeps both
    // sides within the image.
    val scale = factor.coerceIn(
      1f / minOf(frame.width, frame.height),
      minOf(image.width / frame.width, image.height / frame.height),
    )
    val size = frame.size * scale
    // The scaled frame is recentred on the old centre, then pushed back inside the image if it
    // would overhang.
    val left = (frame.center.x - size.width / 2).coerceIn(0f, image.width - size.width)
    val top = (frame.center.y - size.height / 2).coerceIn(0f, image.height - size.height)
    frame = Rect(Offset(left, top), size)
  }

  /** Cuts the region, clears what lies outside [shape] and encodes it, off the main thread. */
  suspend fun crop(options: EncodeOptions): CropResult {
    // No image means the load has not finished or has failed.
    val source = image?.asAndroidBitmap()
      ?: return CropResult.Failure(CropResult.Failure.Reason.SourceNotDecoded)
    // The region is read once, so frame changes during the background work do not affect this
    // crop.
    val region = region
    val bounds = Rect(0f, 0f, region.width.toFloat(), region.height.toFloat())
    // The mask is built at the origin in region coordinates, with a rounded corner radius
    // converted at the system display density.
    val mask = shape.path(bounds, Resources.getSystem().displayMetrics.density)
    return try {
      withContext(Dispatchers.Default) {
        // A new ARGB_8888 bitmap starts transparent, so anything the clip keeps out stays clear.
        val output = Bitmap.createBitmap(region.width, region.height, Bitmap.Config.ARGB_8888)
        Canvas(output).run {
          clipPath(mask.asAndroidPath())
          // The negative offset puts the region's top-left corner at the output's origin.
          drawBitmap(source, -region.left.toFloat(), -region.top.toFloat(), null)
        }
        output.encode(options)?.let { CropResult.Success(it, ImageSize(region.width, region.height), region) }
          ?: CropResult.Failure(CropResult.Failure.Reason.EncodeFailed)
      }
    } catch (e: CancellationException) {
      // Cancellation is returned as a result here instead of being rethrown.
      CropResult.Cancelled
    }
  }
}

@Composable
fun rememberCropState(source: CropSource, aspectRatio: AspectRatio = AspectRatio.Free): CropState {
  // A new state, and so a new load, whenever source or ratio changes; Loader has no equals, so a
  // new Loader instance counts as a new source.
  val state = remember(source, aspectRatio) { CropState(aspectRatio) }
  // Keyed on the state, so each state loads once and the load is cancelled if the composable
  // leaves.
  LaunchedEffect(state) { state.load(source) }
  return state
}
