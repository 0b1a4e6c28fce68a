package app.overscroll

/**
 * Per-frame counts of the occlusion rects that overscroll stretch grew (OcclusionRenderer draws)
 * and of the WebView rects the frame-lock resolver remapped for stretch.
 */
internal class StretchTally {
  var stretchedCount = 0
  var remappedRects = 0
}
