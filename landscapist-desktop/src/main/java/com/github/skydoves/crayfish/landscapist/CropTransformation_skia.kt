/*
 * Crops Skia Bitmap and Image inputs by reading the clamped rectangle's pixels into a new Bitmap;
 * any other input, an empty overlap or a thrown failure yields null.
 */
package com.github.skydoves.crayfish.landscapist

import com.github.skydoves.crayfish.decode.ImageRegion
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.IRect
import org.jetbrains.skia.Image

fun cropSkiaImage(
  input: Any,
  region: ImageRegion,
): Any? {
  val (width, height) = when (input) {
    is Bitmap -> input.width to input.height
    is Image -> input.width to input.height
    else -> return null
  }
  val imageRegion = region.intersect(ImageRegion(0, 0, width, height)) ?: return null
  val area = IRect.makeLTRB(imageRegion.left, imageRegion.top, imageRegion.right, imageRegion.bottom)
  return runCatching {
    when (input) {
      is Bitmap -> copyRegion(input = input, area = area)
      is Image -> {
        // An Image is turned into a temporary Bitmap, cropped and wrapped back as an Image; the
        // temporary is closed whether or not the copy succeeds.
        val bitmap = Bitmap.makeFromImage(input)
        try {
          copyRegion(input = bitmap, area = area)?.let(Image::makeFromBitmap)
        } finally {
          bitmap.close()
        }
      }
      else -> null
    }
  }.getOrNull()
}

private fun copyRegion(
  input: Bitmap,
  area: IRect,
): Bitmap? {
  val info = input.imageInfo.withWidthHeight(area.width, area.height)
  // Rows are tightly packed: a 100-pixel-wide area at 4 bytes per pixel gives 400 bytes per row.
  val rowBytes = area.width * info.bytesPerPixel
  val bytes = input.readPixels(info, rowBytes, area.left, area.top)
    ?: return null
  return Bitmap().also { output ->
    if (!output.installPixels(info, bytes, rowBytes)) {
      output.close()
      return null
    }
    output.setImmutable()
  }
}
