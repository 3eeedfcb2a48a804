/*
 * Repair action that deletes one event from the current trace, priced through the model's activity
 * for that event when the model has one.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMove
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor

/**
 * A repair action that removes an event.
 */
data class RemoveEvent(val ev: AlignerTrace.AlignerEvent) : RepairAction {
    /**
     * Falls back to AlignmentMove.COST_ASYNC when this chain gives null, as when the model has no
     * activity named like the event.
     */
    override fun cost(state: AlignerState): Long =
        state.model.activityByName(ev.activity)?.logMoveCostFor(null, state.curTrace)
            ?: AlignmentMove.COST_ASYNC

    /**
     * Only curTrace changes here; parent, lastAction and cost are set by RepairAction.applyTo.
     */
    override fun applyToInternal(state: AlignerState): AlignerState =
        state.copy(
            curTrace = state.curTrace.removeEvent(state, ev, state.aligner.debugChecks)
        )

    override fun toHtmlString(state: AlignerState) =
        ("RemoveEvent".fontColorHtmlFor() +
            "(${ev.toHtmlString(false)})").parenthesisToIndentedNewlineStringHtml()
}
