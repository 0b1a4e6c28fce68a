package com.uxcam.datamodel

/**
 * A recorded screen entry; TimelineProjector names an "unknown" screen after the first entry's
 * activity.
 */
class ScreenRecord(val activityName: String?)
