package com.github.skydoves.crayfish.landscapist

import android.graphics.Bitmap
import com.github.skydoves.crayfish.decode.ImageRegion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CropTransformationTest {
  private fun crop(input: Any, region: ImageRegion) = runBlocking { CropTransformation(region).transform(input) }

  private fun color(x: Int, y: Int) = (0xFF000000 or (x * 60L shl 16) or (y * 60L shl 8)).toInt()

  private val bitmap =
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply {
      for (y in 0 until 4) for (x in 0 until 4) setPixel(x, y, color(x, y))
    }

  @Test
  fun cropsBitmapToTheClampedRegion() {
    val out = crop(bitmap, ImageRegion(1, 2, 9, 9)) as Bitmap
    assertEquals(3 to 2, out.width to out.height)
    for (y in 0 until 2) for (x in 0 until 3) assertEquals(color(x + 1, y + 2), out.getPixel(x, y))
  }

  @Test
  fun returnsTheInputWhenNothingCanBeCropped() {
    assertSame(bitmap, crop(bitmap, ImageRegion(2, 2, 2, 4)))
    assertSame(bitmap, crop(bitmap, ImageRegion(5, 0, 9, 4)))
    val input = "not a bitmap"
    assertSame(input, crop(input, ImageRegion(0, 0, 1, 1)))
  }
}
