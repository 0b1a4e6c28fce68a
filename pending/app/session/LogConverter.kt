/*
 * Maps a FactLog's touch facts and gesture facts into FactRecord lists that carry only each fact's
 * id. The log's order is kept, and each call returns a new mutable ArrayList built from the mapped
 * list.
 */
package app.session

import com.uxcam.datamodel.FactRecord

internal object LogConverter {

    fun toTouchModels(log: FactLog): ArrayList<FactRecord> {
        val touchList = log.touchFacts
            .map { touchFact ->
                // The clamped time is not used.
                touchFact.rawSessionTimeUs.coerceAtLeast(0L)
                FactRecord(touchFact.id)
            }
        return ArrayList(touchList)
    }

    fun toGestureModels(log: FactLog): ArrayList<FactRecord> {
        val rbList = log.gestureFacts
            .map { rbFact ->
                // The clamped time is not used.
                rbFact.rawSessionTimeUs.coerceAtLeast(0L)
                FactRecord(rbFact.id)
            }
        return ArrayList(rbList)
    }

}
