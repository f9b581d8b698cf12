/*
 * Maps the library's formats onto Android's compress formats and encodes a bitmap with them.
 */
package com.github.skydoves.crayfish.encode

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

enum class ImageFormat(val extension: String, internal val compressFormat: Bitmap.CompressFormat) {
  JPEG("jpg", Bitmap.CompressFormat.JPEG),
  PNG("png", Bitmap.CompressFormat.PNG),
  /**
   * The plain WEBP constant is deprecated on newer Android in favour of the lossy and lossless
   * variants.
   */
  @Suppress("DEPRECATION")
  WEBP("webp", Bitmap.CompressFormat.WEBP),
}

/** [quality] runs from 0 to 100; PNG ignores it. */
data class EncodeOptions(val format: ImageFormat = ImageFormat.PNG, val quality: Int = 100)

/**
 * compress returning false gives null, which CropState.crop reports as EncodeFailed.
 */
internal fun Bitmap.encode(options: EncodeOptions): ByteArray? {
  val out = ByteArrayOutputStream()
  return if (compress(options.format.compressFormat, options.quality, out)) out.toByteArray() else null
}
