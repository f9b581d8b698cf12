/*
 * Packs a crop request into an Intent for CropImageActivity and reads the activity's answer back.
 * createIntent writes the extras and readRequest rebuilds the request from them on the activity
 * side. putSuccess or putFailure record the outcome, and parseResult turns it into a
 * CropImageResult. Writers and readers share the same string keys and value layouts, so changing a
 * key on one side alone breaks the round trip. The file also has helpers that read the source's
 * bytes and save the encoded crop to the cache dir.
 */
package com.github.skydoves.crayfish.activity

import android.app.Activity
import android.content.*
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import com.github.skydoves.crayfish.decode.*
import com.github.skydoves.crayfish.encode.ImageFormat
import com.github.skydoves.crayfish.ui.CropResult
import java.io.File
import kotlinx.coroutines.*

enum class CropMask { Rectangle, Circle, RoundedRectangle }

/** An [aspectRatio] (width / height) that is null or not positive crops freely. */
data class CropImageRequest(
  val source: Uri,
  val aspectRatio: Float? = null,
  val mask: CropMask = CropMask.Rectangle,
  val cornerRadiusDp: Float = 0f,
  val gesturesEnabled: Boolean = true,
  val format: ImageFormat = ImageFormat.PNG,
  val quality: Int = 100,
)

/**
 * What the caller gets back: Cancelled covers any result other than RESULT_OK and a missing result
 * intent.
 */
sealed interface CropImageResult {
  data class Success(val uri: Uri, val size: ImageSize, val region: ImageRegion) : CropImageResult
  data class Failure(val reason: CropResult.Failure.Reason) : CropImageResult
  data object Cancelled : CropImageResult
}

/** Launches [CropImageActivity] and reads its result. */
class CropImageContract : ActivityResultContract<CropImageRequest, CropImageResult>() {
  /**
   * A null aspectRatio is stored as 0f, which readRequest reads back as a non-positive ratio and
   * so still means a free crop; mask and format travel as enum names.
   */
  override fun createIntent(context: Context, input: CropImageRequest): Intent =
    Intent(context, CropImageActivity::class.java)
      .setData(input.source)
      .putExtra("aspectRatio", input.aspectRatio ?: 0f)
      .putExtra("mask", input.mask.name)
      .putExtra("cornerRadiusDp", input.cornerRadiusDp)
      .putExtra("gesturesEnabled", input.gesturesEnabled)
      .putExtra("format", input.format.name)
      .putExtra("quality", input.quality)

  /**
   * The "failure" extra is checked first, so it wins over any size or region extras; an unknown
   * reason name makes valueOf throw.
   */
  override fun parseResult(resultCode: Int, intent: Intent?): CropImageResult {
    if (resultCode != Activity.RESULT_OK || intent == null) return CropImageResult.Cancelled
    intent.getStringExtra("failure")?.let { return CropImageResult.Failure(CropResult.Failure.Reason.valueOf(it)) }
    // Both arrays are required here (!! throws otherwise) and are destructured in the order
    // putSuccess writes them: width, height, then left, top, right, bottom.
    val (width, height) = intent.getIntArrayExtra("size")!!
    val (left, top, right, bottom) = intent.getIntArrayExtra("region")!!
    return CropImageResult.Success(intent.data!!, ImageSize(width, height), ImageRegion(left, top, right, bottom))
  }
}

/** `null` when [intent] names no source, or an unknown mask or format. */
internal fun readRequest(intent: Intent): CropImageRequest? {
  // No data URI means no source, so there is no request at all.
  val source = intent.data ?: return null
  // An unknown mask or format name makes valueOf throw, which runCatching turns into null; missing
  // extras fall back to the data class defaults.
  return runCatching {
    CropImageRequest(
      source,
      intent.getFloatExtra("aspectRatio", 0f),
      CropMask.valueOf(intent.getStringExtra("mask") ?: CropMask.Rectangle.name),
      intent.getFloatExtra("cornerRadiusDp", 0f),
      intent.getBooleanExtra("gesturesEnabled", true),
      ImageFormat.valueOf(intent.getStringExtra("format") ?: ImageFormat.PNG.name),
      intent.getIntExtra("quality", 100),
    )
  }.getOrNull()
}

/**
 * The crop's file URI replaces the intent's data, which parseResult then returns as the Success
 * uri.
 */
internal fun Intent.putSuccess(uri: Uri, size: ImageSize, region: ImageRegion): Intent =
  setData(uri)
    .putExtra("size", intArrayOf(size.width, size.height))
    .putExtra("region", intArrayOf(region.left, region.top, region.right, region.bottom))

internal fun Intent.putFailure(reason: CropResult.Failure.Reason): Intent = putExtra("failure", reason.name)

/**
 * Reads the whole stream into memory and closes it; a null stream from the resolver throws here.
 */
internal fun readSourceBytes(context: Context, uri: Uri): ByteArray =
  context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

/** A new file in the cache dir, or `null` when the write fails. */
internal suspend fun writeResult(context: Context, bytes: ByteArray, format: ImageFormat): Uri? =
  withContext(Dispatchers.IO) {
    // createTempFile picks a unique name starting with "crop" and ending in the format's
    // extension; any I/O error gives null.
    runCatching {
      File.createTempFile("crop", ".${format.extension}", context.cacheDir).apply { writeBytes(bytes) }.let(Uri::fromFile)
    }.getOrNull()
  }
