/*
 * Where CropState.load gets encoded image bytes, one call per load.
 */
package com.github.skydoves.crayfish.decode

sealed interface CropSource {
  /** Encoded bytes, read by [load] when the state loads. */
  class Loader(val key: String, val load: suspend () -> ByteArray) : CropSource
}
