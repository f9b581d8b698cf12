// Stand-in for the image loader's plug-in interface, which is not fetched: the two members that
// CropTransformation implements.
package com.skydoves.landscapist.core.transformation

interface Transformation {
  val key: String

  suspend fun transform(input: Any): Any
}
