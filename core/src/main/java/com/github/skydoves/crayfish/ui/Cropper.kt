/*
 * Shows a CropState on a Compose canvas and lets gestures move or zoom its frame. The image is
 * drawn fitted and centred, with everything outside the frame's shape dimmed and the shape
 * outlined. Gesture deltas arrive in view pixels and are divided by the same fit scale to get
 * source pixels before calling move. Drawing happens in source-pixel coordinates so it lines up
 * with the frame.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.*
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/** [Default]: a drag moves the frame; [Zoomable]: a pinch also zooms it. */
enum class CropGestures { Default, Zoomable }

/** The image fitted into the bounds, dimmed outside the outlined frame. */
@Composable
fun Cropper(state: CropState, modifier: Modifier = Modifier, gestures: CropGestures = CropGestures.Default) {
  val input =
    Modifier.pointerInput(state, gestures) {
      // Recomputed on each event because the image may arrive after the gesture handler starts;
      // before that it is 1, and move ignores the call anyway.
      fun scale() = state.image?.let { fitScale(size.width.toFloat(), size.height.toFloat(), it) } ?: 1f
      when (gestures) {
        CropGestures.Default -> detectDragGestures { change, drag ->
          change.consume()
          state.move(drag / scale())
        }
        // Pan moves the frame before the pinch zooms it; the centroid and rotation arguments are
        // ignored.
        CropGestures.Zoomable -> detectTransformGestures { _, pan, zoom, _ ->
          state.move(pan / scale())
          state.zoom(zoom)
        }
      }
    }
  Canvas(modifier.then(input)) {
    val image = state.image ?: return@Canvas
    // e.g. a 400x400 view and a 100x80 image give min(4, 5) = 4, so the image is drawn 400x320
    // with 40 px above and below.
    val scale = fitScale(size.width, size.height, image)
    // Drawn in source pixels, the image centred.
    translate((size.width - image.width * scale) / 2, (size.height - image.height * scale) / 2) {
      scale(scale, Offset.Zero) {
        drawImage(image)
        val outline = state.shape.path(state.frame, density)
        // Difference dims everything except the inside of the frame's outline.
        clipPath(outline, ClipOp.Difference) {
          drawRect(Color.Black.copy(alpha = 0.6f), size = Size(image.width.toFloat(), image.height.toFloat()))
        }
        // The stroke width is divided by the scale so it stays 2 dp on screen.
        drawPath(outline, Color.White, style = Stroke(2.dp.toPx() / scale))
      }
    }
  }
}

/** View pixels per source pixel when [image] is fitted into [width] x [height]. */
private fun fitScale(width: Float, height: Float, image: ImageBitmap) = minOf(width / image.width, height / image.height)

/**
 * pixelsPerDp turns the rounded-rectangle radius from dp into the path's units; Rectangle and
 * Circle ignore it.
 */
internal fun CropShape.path(rect: Rect, pixelsPerDp: Float): Path =
  Path().apply {
    when (val shape = this@path) {
      CropShape.Rectangle -> addRect(rect)
      CropShape.Circle -> addOval(rect)
      is CropShape.RoundedRectangle -> addRoundRect(RoundRect(rect, CornerRadius(shape.radius.value * pixelsPerDp)))
    }
  }
