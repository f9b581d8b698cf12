package com.github.skydoves.crayfish.landscapist

import android.graphics.Bitmap
import android.os.Build
import com.github.skydoves.crayfish.decode.ImageRegion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crops an Android [Bitmap] to [region]. Returns `null` for non-bitmap inputs.
 *
 * ## OOM and HARDWARE-bitmap safety
 *
 * Bitmaps in [android.graphics.Bitmap.Config.HARDWARE] (API 26+) are not cropped; `null` is
 * returned so the caller keeps the unmodified full bitmap.
 *
 * `Bitmap.createBitmap` may throw `OutOfMemoryError` for very large source bitmaps or
 * `IllegalArgumentException` for invalid input; both are caught and yield `null`.
 *
 * Off-thread: the actual `createBitmap` call runs on [Dispatchers.Default] via [withContext].
 *
 * Null signaling: callers get a `null` bitmap when the crop is infeasible (recycled input, region
 * outside the bitmap bounds, OOM, or HARDWARE config).
 */
suspend fun cropPlatformImage(input: Any, region: ImageRegion): Bitmap? {
  // Non-Bitmap inputs yield null, so the transformation passes them through untouched.
  val bitmap = input as? Bitmap ?: return null
  // Guard against recycled bitmaps, which `createBitmap` cannot read from.
  if (bitmap.isRecycled) return null
  // HARDWARE-config bitmaps are not subset-cropped on API 26+; return null and let the
  // caller render the full decoded bitmap.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.config == Bitmap.Config.HARDWARE)
    return null

  // Region outside the bitmap bounds: render the full bitmap rather than crashing.
  val safeRegion =
    region.intersect(ImageRegion(0, 0, bitmap.width, bitmap.height)) ?: return null

  // createBitmap runs on the Default dispatcher to keep the calling thread free.
  return withContext(Dispatchers.Default) {
    try {
      // safeRegion is the intersection with the bitmap bounds, e.g. bitmap 100x80 and region
      // (50,40,150,120) give (50,40,100,80).
      Bitmap.createBitmap(
        bitmap,
        safeRegion.left,
        safeRegion.top,
        safeRegion.width,
        safeRegion.height,
      )
    } catch (ignored: OutOfMemoryError) {
      // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the load then
      // shows the uncropped bitmap instead of crashing.
      null
    } catch (ignored: IllegalArgumentException) {
      // Invalid crop dimensions or an unsupported source bitmap.
      null
    }
  }
}
