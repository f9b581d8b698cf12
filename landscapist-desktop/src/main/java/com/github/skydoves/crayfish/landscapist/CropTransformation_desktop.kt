/*
 * Crops desktop images for the shared transformation: the Skia path is tried first, and only when
 * it returns null is an AWT BufferedImage handled here.
 */
package com.github.skydoves.crayfish.landscapist

import com.github.skydoves.crayfish.decode.ImageRegion
import java.awt.Graphics2D
import java.awt.image.BufferedImage

// On desktop the input can be a Skia image or an AWT BufferedImage.
internal suspend fun cropPlatformImage(
  input: Any,
  region: ImageRegion,
): Any? = cropSkiaImage(input = input, region = region) ?: cropBufferedImage(input = input, region = region)

private fun cropBufferedImage(
  input: Any,
  region: ImageRegion,
): BufferedImage? {
  if (input !is BufferedImage) return null
  // Clamps the region to the image bounds; with no overlap, null is returned, so the caller keeps
  // the original.
  val imageRegion = region.intersect(ImageRegion(0, 0, input.width, input.height)) ?: return null
  return runCatching {
    val clipped = input.getSubimage(
      imageRegion.left,
      imageRegion.top,
      imageRegion.width,
      imageRegion.height,
    )
    // getSubimage shares the source raster, so the pixels are drawn into a fresh ARGB image that
    // is independent of the input.
    val output = BufferedImage(imageRegion.width, imageRegion.height, BufferedImage.TYPE_INT_ARGB)
    val graphics: Graphics2D = output.createGraphics()
    try {
      graphics.drawImage(clipped, 0, 0, null)
    } finally {
      graphics.dispose()
    }
    output
  }.getOrNull()
}
