/*
 * Lets through only the ENDED player event, compared by reference identity, for filtering player
 * event streams.
 */
package com.ll100.leaf.ui.student_taught

import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.functions.Predicate

object EndedEventPredicate : Predicate<PlayerEvent> {
    override fun test(event: PlayerEvent): Boolean {
        return event === PlayerEvent.ENDED
    }
}
