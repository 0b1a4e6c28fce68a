package com.uxcam.datamodel

import gesture.GestureData

/**
 * One screen of the timeline as EventPayloadBuilder writes it: the gestures on it, when it
 * appeared and how long it was viewed (seconds), its name, context id and tagger.
 */
class EventData(
    @JvmField val gestures: List<GestureData>,
    @JvmField val screenName: String,
    @JvmField val startTime: Float?,
    @JvmField val visibleTime: Float?,
    @JvmField val cid: Long?,
    @JvmField val tagger: String,
)
