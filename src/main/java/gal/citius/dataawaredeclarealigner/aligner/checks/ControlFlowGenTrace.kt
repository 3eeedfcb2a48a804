/*
 * Keeps ordering constraints between events as pairs of event ids, first before second, and keeps
 * them transitive when an event is removed. onRemove reads the removed event's own less-than
 * metadata to bridge over it and returns a new instance rather than changing this one. meta turns
 * the stored id pairs back into non-strict less-than metadata by looking the events up in the
 * state.
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace

data class ControlFlowGenTrace(val lessThan: Set<Pair<Long, Long>>) : ControlFlowGen {

    override fun onRemove(state: AlignerState, removedEvent: AlignerTrace.AlignerEvent): ControlFlowGenTrace {
        // removedFwd holds relations leaving the removed event (removed before x). removedBwd
        // holds every other less-than relation from its control flow.
        val (removedFwd, removedBwd) = removedEvent.controlFlow.flatMap {
            it.meta(state)
                .filterIsInstance<ControlFlowGen.ControlFlowGenMeta.LessThan>()
        }.partition { it.from.id == removedEvent.id }

        val newLessThan = lessThan.flatMap { orLt ->
            val (orLtFrom, orLtTo) = orLt
            val newLt = mutableSetOf(orLtFrom to orLtTo)

            // Removed event was the target of the relation
            // (other --< removed) and (removed --< otherToo) => (other --< otherToo)
            if (orLtTo == removedEvent.id) {
                newLt.remove(orLt)
                // For example, pair (1, 2) with event 2 removed and relations (2 before 5) and (2
                // before 6) becomes (1, 5) and (1, 6). If there are no forward relations, the pair
                // is dropped.
                newLt.addAll(removedFwd.map { orLt.copy(second = it.to.id) })
            }

            // Removed event was the source of the relation
            // (otherToo --< removed) and (removed --< other) => (otherToo --< other)
            if (orLtFrom == removedEvent.id) {
                newLt.remove(orLt)
                newLt.addAll(removedBwd.map { orLt.copy(first = it.from.id) })
            }

            // Pairs that do not touch the removed event pass through unchanged, and toSet merges
            // duplicates created by bridging.
            newLt
        }.toSet()

        return ControlFlowGenTrace(lessThan = newLessThan)
    }

    override fun meta(state: AlignerState): Set<ControlFlowGen.ControlFlowGenMeta.LessThan> =
        lessThan.mapTo(mutableSetOf()) { (l, g) -> ControlFlowGen.ControlFlowGenMeta.LessThan(eventById(state, l)!!, eventById(state, g)!!, strict = false) }
}
