/*
 * Checks that CropTransformation on desktop crops a Skia Bitmap, a Skia Image and an AWT
 * BufferedImage to the same clamped region, returning each as its own kind. Any other input is
 * returned as is.
 */
package com.github.skydoves.crayfish.landscapist

import com.github.skydoves.crayfish.decode.ImageRegion
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.*
import org.junit.Assert.*
import org.junit.Test

class CropTransformationTest {
  // On a 4x4 image the region is clamped to (1,2,4,4): 3x2 pixels.
  private fun crop(input: Any) = runBlocking { CropTransformation(ImageRegion(1, 2, 9, 9)).transform(input) }

  /**
   * An opaque colour distinct for each pixel of a 4x4 image; e.g. (1,2) gives 0xFF000000 +
   * 0x400000 + 2*0x4000.
   */
  private fun color(x: Int, y: Int) = (0xFF000000 + x * 0x400000 + y * 0x4000).toInt()

  private fun assertCropped(width: Int, height: Int, pixel: (Int, Int) -> Int) {
    assertEquals(3 to 2, width to height)
    for (y in 0..1) for (x in 0..2) assertEquals(color(x + 1, y + 2), pixel(x, y))
  }

  private fun skiaBitmap() = Bitmap().apply {
    allocN32Pixels(4, 4)
    // Each pixel is set by erasing a 1x1 rectangle with its colour.
    for (y in 0..3) for (x in 0..3) erase(color(x, y), IRect.makeXYWH(x, y, 1, 1))
  }

  @Test
  fun cropsEachImageKindToTheClampedRegion() {
    val bitmap = crop(skiaBitmap()) as Bitmap
    assertCropped(bitmap.width, bitmap.height, bitmap::getColor)
    val image = crop(Image.makeFromBitmap(skiaBitmap())) as Image
    // A Skia Image has no per-pixel getter here, so it is converted back to a Bitmap for the
    // comparison.
    assertCropped(image.width, image.height, Bitmap.makeFromImage(image)::getColor)
    val awt = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
    for (y in 0..3) for (x in 0..3) awt.setRGB(x, y, color(x, y))
    val awtOut = crop(awt) as BufferedImage
    assertCropped(awtOut.width, awtOut.height, awtOut::getRGB)
    assertSame("text", crop("text"))
  }
}
