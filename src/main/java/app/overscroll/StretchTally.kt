package app.overscroll

/**
 * Per-frame count of the occlusion rects that overscroll stretch grew (OcclusionRenderer draws).
 */
internal class StretchTally {
  var stretchedCount = 0
}
