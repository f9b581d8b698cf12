/*
 * Robolectric tests that run CropImageActivity end to end through the contract and exercise
 * CropState directly. The activity tests find Compose buttons by their text in the semantics tree,
 * invoke their click actions and then read the result the activity recorded. idleUntil pumps the
 * main looper so that the background load and crop can finish. The CropState tests load a 100x80
 * image synchronously and trace the frame through move and zoom.
 */
package com.github.skydoves.crayfish.activity

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import com.github.skydoves.crayfish.decode.*
import com.github.skydoves.crayfish.encode.EncodeOptions
import com.github.skydoves.crayfish.ui.*
import java.io.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** A bitmap whose every pixel has its own opaque colour. */
internal fun pixels(width: Int, height: Int): Bitmap =
  Bitmap.createBitmap(IntArray(width * height) { 0xFF000000.toInt() or it * 97 }, width, height, Bitmap.Config.ARGB_8888)

/**
 * PNG is lossless, so decoding these bytes gives back exactly the source colours that the pixel
 * assertions compare against.
 */
internal fun Bitmap.png(): ByteArray = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

@RunWith(RobolectricTestRunner::class)
class CropImageActivityTest {
  private val context = RuntimeEnvironment.getApplication()
  private val contract = CropImageContract()

  // setup drives the activity through create, start and resume before the test touches it.
  private fun launch(intent: Intent) = Robolectric.buildActivity(CropImageActivity::class.java, intent).setup().get()

  // The cast chain requires the content view's first child to be a ViewGroup whose first child is
  // a Compose root; single throws unless exactly one merged node shows the text.
  private fun button(activity: Activity, text: String) =
    ((activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
      .semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
      .single { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }

  /** Runs the main looper, giving background work time, until [done]. */
  private fun idleUntil(done: () -> Boolean) {
    // At most 500 rounds with a 10 ms sleep each, so roughly five seconds plus idle time before
    // failing.
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  private fun result(activity: Activity) = contract.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)

  @Test
  fun cropReturnsTheFramedPixelsInTheMask() {
    // 40x20 with ratio 1 gives a 20x20 frame centred horizontally: left (40-20)/2 = 10, top 0, so
    // the region is (10,0,30,20).
    val source = pixels(40, 20)
    val file = File(context.cacheDir, "source.png").apply { writeBytes(source.png()) }
    val activity = launch(contract.createIntent(context, CropImageRequest(Uri.fromFile(file), 1f, CropMask.Circle)))
    // Clicking is only attempted once the Crop button's semantics no longer carry Disabled.
    idleUntil { SemanticsProperties.Disabled !in button(activity, "Crop").config }
    button(activity, "Crop").config[SemanticsActions.OnClick].action!!()
    idleUntil { activity.isFinishing }

    val result = result(activity) as CropImageResult.Success
    assertEquals(ImageSize(20, 20), result.size)
    assertEquals(ImageRegion(10, 0, 30, 20), result.region)
    val bytes = File(result.uri.path!!).readBytes()
    val output = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertEquals(20 to 20, output.width to output.height)
    // The circle mask leaves the output's corner outside the oval transparent (alpha 0), while
    // output (10,10) maps to source (10+10, 0+10).
    assertEquals(0, output.getPixel(0, 0) ushr 24)
    assertEquals(source.getPixel(20, 10), output.getPixel(10, 10))
  }

  @Test
  fun cancelAndAMissingRequestReturnCancelled() {
    // The source file does not exist, and Cancel is pressed without waiting for any load.
    val activity = launch(contract.createIntent(context, CropImageRequest(Uri.parse("file:///none.png"))))
    button(activity, "Cancel").config[SemanticsActions.OnClick].action!!()
    assertEquals(CropImageResult.Cancelled, result(activity))

    // With no data URI, readRequest returns null; the activity finishes cancelled and sets no
    // content.
    val bare = launch(Intent())
    assertTrue(bare.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).resultCode)
    assertEquals(0, bare.requireViewById<ViewGroup>(android.R.id.content).childCount)
  }

  private fun loaded(aspectRatio: AspectRatio, bytes: ByteArray = pixels(100, 80).png()) =
    CropState(aspectRatio).apply { runBlocking { load(CropSource.Loader("test") { bytes }) } }

  @Test
  fun frameStartsLargestAndCentredAndGesturesKeepItInside() {
    // Free uses 100/80 = 1.25, so the size is min(100, 80*1.25) by min(80, 100/1.25): the whole
    // image.
    assertEquals(ImageRegion(0, 0, 100, 80), loaded(AspectRatio.Free).region)
    val state = loaded(AspectRatio.Fixed(1f))
    // Ratio 1 gives 80x80 centred: left (100-80)/2 = 10.
    assertEquals(ImageRegion(10, 0, 90, 80), state.region)
    // x is clamped to -10, back to the left edge; y is clamped to 0 because the frame already
    // fills the height.
    state.move(Offset(-500f, 30f))
    assertEquals(ImageRegion(0, 0, 80, 80), state.region)
    // 0.5 lies in [1/80, min(100/80, 80/80) = 1], so the size is 40, centred on (40,40).
    state.zoom(0.5f)
    assertEquals(ImageRegion(20, 20, 60, 60), state.region)
    // 10 is clamped to min(100/40, 80/40) = 2, giving 80 again; the left edge is clamped into
    // [0,20] and the top into [0,0].
    state.zoom(10f)
    assertEquals(ImageRegion(0, 0, 80, 80), state.region)
  }

  @Test
  fun sourceThatDoesNotDecodeFails() {
    // Three bytes do not decode, so load sets Failed and leaves image null, which crop reports as
    // SourceNotDecoded.
    val state = loaded(AspectRatio.Free, byteArrayOf(1, 2, 3))
    assertEquals(CropStatus.Failed, state.status)
    assertEquals(CropResult.Failure(CropResult.Failure.Reason.SourceNotDecoded), runBlocking { state.crop(EncodeOptions()) })
  }
}
