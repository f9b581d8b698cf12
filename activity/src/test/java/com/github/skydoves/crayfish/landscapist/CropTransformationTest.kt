/*
 * Checks on Android bitmaps that CropTransformation crops to the region clamped to the bitmap and
 * returns its input unchanged when there is nothing to crop.
 */
package com.github.skydoves.crayfish.landscapist

import android.graphics.Bitmap
import com.github.skydoves.crayfish.activity.pixels
import com.github.skydoves.crayfish.decode.ImageRegion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CropTransformationTest {
  private val bitmap = pixels(4, 4)

  private fun crop(input: Any, region: ImageRegion) = runBlocking { CropTransformation(region).transform(input) }

  @Test
  fun cropsBitmapToTheClampedRegionOrReturnsTheInput() {
    // On a 4x4 bitmap, (1,2,9,9) clamps to (1,2,4,4), which is 3x2; output (x,y) must equal source
    // (x+1, y+2).
    val out = crop(bitmap, ImageRegion(1, 2, 9, 9)) as Bitmap
    assertEquals(3 to 2, out.width to out.height)
    for (y in 0..1) for (x in 0..2) assertEquals(bitmap.getPixel(x + 1, y + 2), out.getPixel(x, y))
    // An empty region, one outside the bitmap and a non-bitmap give the input back.
    assertSame(bitmap, crop(bitmap, ImageRegion(2, 2, 2, 4)))
    assertSame(bitmap, crop(bitmap, ImageRegion(5, 0, 9, 4)))
    assertSame("text", crop("text", ImageRegion(0, 0, 1, 1)))
  }
}
