package com.github.skydoves.crayfish.landscapist

import com.github.skydoves.crayfish.decode.ImageRegion
import com.skydoves.landscapist.core.transformation.Transformation

/**
 * Landscapist [Transformation] that crops an image to [region].
 *
 * An empty [region] leaves the input untouched. Otherwise [region] is intersected with the bitmap
 * bounds by [cropPlatformImage] and exactly that rect is cut out.
 *
 * Android-only: [cropPlatformImage] returns `null` for non-bitmap inputs, and the input is then
 * returned unchanged. The [key] includes the full region, so transformations with different
 * regions get different cache keys.
 */
class CropTransformation(
  private val region: ImageRegion,
) : Transformation {

  /**
   * Every edge goes into the key, so crops of the same image with different regions never share a
   * cached result.
   */
  override val key: String
    get() = "crayfish-crop:${region.left},${region.top},${region.right},${region.bottom}"

  /**
   * Any null from cropPlatformImage (non-bitmap, recycled, failed crop) falls back to the original
   * input.
   */
  override suspend fun transform(input: Any): Any =
    if (region.isEmpty()) input else cropPlatformImage(input, region) ?: input
}
