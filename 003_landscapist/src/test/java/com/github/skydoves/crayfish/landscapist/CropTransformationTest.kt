package com.github.skydoves.crayfish.landscapist

import com.github.skydoves.crayfish.decode.ImageRegion
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.IRect
import org.jetbrains.skia.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CropTransformationTest {
  // On a 4x4 image this is clamped to (1,2,4,4): 3x2 pixels.
  private fun crop(input: Any) = runBlocking { CropTransformation(ImageRegion(1, 2, 9, 9)).transform(input) }

  private fun color(x: Int, y: Int) = (0xFF000000 or (x * 60L shl 16) or (y * 60L shl 8)).toInt()

  private fun assertCropped(width: Int, height: Int, pixel: (Int, Int) -> Int) {
    assertEquals(3 to 2, width to height)
    for (y in 0 until 2) for (x in 0 until 3) assertEquals(color(x + 1, y + 2), pixel(x, y))
  }

  private fun skiaBitmap() = Bitmap().apply {
    allocN32Pixels(4, 4)
    for (y in 0 until 4) for (x in 0 until 4) erase(color(x, y), IRect.makeXYWH(x, y, 1, 1))
  }

  @Test
  fun cropsEachImageKindToTheClampedRegion() {
    val bitmap = crop(skiaBitmap()) as Bitmap
    assertCropped(bitmap.width, bitmap.height, bitmap::getColor)

    val image = crop(Image.makeFromBitmap(skiaBitmap())) as Image
    assertCropped(image.width, image.height, Bitmap.makeFromImage(image)::getColor)

    val awt = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until 4) for (x in 0 until 4) awt.setRGB(x, y, color(x, y))
    val awtOut = crop(awt) as BufferedImage
    assertCropped(awtOut.width, awtOut.height, awtOut::getRGB)
  }

  @Test
  fun leavesNonImageInputUnchanged() {
    val input = "not an image"
    assertSame(input, crop(input))
  }
}
