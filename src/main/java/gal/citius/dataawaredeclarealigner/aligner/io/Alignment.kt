package gal.citius.dataawaredeclarealigner.aligner.io

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.actions.MultiAction
import gal.citius.dataawaredeclarealigner.aligner.actions.RemoveEvent
import gal.citius.dataawaredeclarealigner.alignment.Alignment
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMove
import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef

fun AlignerState.toAlignment(original: RawTrace<Event, EventAttribute<*, *>>): Alignment {
    // Timestamps are read from a model of the current state. Without one, events cannot be
    // ordered.
    val model = isSat(ctx.mkTrue(), wantModel = true)
        ?: error("Failed to rebuild the alignment because the state is not valid")

    val sortedEvents = curTrace
        .events.sortedBy {
            EventAttribute.fromValueExpr(model.eval(it.timestampExpr), EventAttribute.Integer::class)
        }

    // IDs of original events removed along the path, with MultiActions unpacked. They are matched
    // against positions in the original trace.
    val removedEventIds = revPath
        .filter { it.lastAction != null }
        .flatMap { state ->
            (if (state.lastAction is MultiAction) state.lastAction.actions
            else listOf(state.lastAction)).map { state to it }
        }
        .filter { (state, edit) -> edit is RemoveEvent && state.curTrace.isOriginal(edit.ev) }
        .map { (_, action) -> (action as RemoveEvent).ev.id.toInt() }
        .toSet()

    val moves = mutableListOf<AlignmentMove>()

    var originalEventsIndex = 0
    // Null once the index passes the end of the original trace.
    fun logData(index: Int = originalEventsIndex) = original.events.getOrNull(index)?.let {
        Event(it.attributes.mapKeys { (k, _) -> VariableRef.safeLabel(k) })
    }

    // Generate the alignment moves, synchronising events of the trace with the events of the
    // original log. If an event of the model trace is not mapped to the original trace, we
    // generate a model-only move. If an edited model event maps to an original event that has been
    // deleted in the previous alignment iteration, a log-only move is generated.
    sortedEvents.forEach { alignerEvent ->
        fun modelData() = alignerEvent.buildExampleEvent(model, logData())

        // Inserted events become model-only moves and do not advance the original index.
        if (!curTrace.isOriginal(alignerEvent)) {
            moves.add(AlignmentMove.model(modelData()))
        } else {
            // Add consecutive log-only moves for already deleted events.
            while (originalEventsIndex in removedEventIds) {
                moves.add(AlignmentMove.log(logData()!!))
                originalEventsIndex++
            }

            // Pairs this event with the next non-removed original event by position.
            moves.add(AlignmentMove.editOrSync(logData()!!, modelData()))
            originalEventsIndex++
        }
    }

    // Log-only moves for events in the original trace that are not in the alignment trace. All
    // of them were removed.
    (originalEventsIndex..<original.events.size).forEach {
        moves.add(AlignmentMove.log(logData(it)!!))
    }

    return Alignment(moves)
}
