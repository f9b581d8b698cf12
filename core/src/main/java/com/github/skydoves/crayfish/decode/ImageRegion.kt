/*
 * Integer pixel rectangles and sizes that crops report and clamp against.
 */
package com.github.skydoves.crayfish.decode

/** A rectangle of source pixels; [right] and [bottom] are exclusive. */
data class ImageRegion(val left: Int, val top: Int, val right: Int, val bottom: Int) {
  val width: Int get() = right - left
  val height: Int get() = bottom - top

  /**
   * Zero or negative extent counts as empty; e.g. (2,2,2,4) has width 0, and disjoint regions
   * intersect to null.
   */
  fun isEmpty(): Boolean = width <= 0 || height <= 0

  /** The overlap with [other], or `null` when they don't overlap. */
  fun intersect(other: ImageRegion): ImageRegion? =
    ImageRegion(
      maxOf(left, other.left),
      maxOf(top, other.top),
      minOf(right, other.right),
      minOf(bottom, other.bottom),
    ).takeUnless { it.isEmpty() }
}

data class ImageSize(val width: Int, val height: Int)
