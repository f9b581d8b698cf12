/*
 * Wraps an ImageRegion as a Landscapist transformation that crops the loaded image, returning the
 * input unchanged when the region is empty or cropping fails.
 */
package com.github.skydoves.crayfish.landscapist

import com.github.skydoves.crayfish.decode.ImageRegion
import com.skydoves.landscapist.core.transformation.Transformation

class CropTransformation(
  private val region: ImageRegion,
) : Transformation {
  /**
   * Key includes all four edges, so each distinct crop is cached separately.
   */
  override val key: String
    get() = "crayfish-crop:${region.left},${region.top},${region.right},${region.bottom}"

  override suspend fun transform(input: Any): Any {
    if (region.isEmpty()) return input
    return cropPlatformImage(input = input, region = region) ?: input
  }
}
