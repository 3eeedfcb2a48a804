/*
 * Defines a repair action that inserts an event of a given activity into the current trace, costed
 * by the activity's model-move cost, and records the inserted event once applied.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor

data class AddEvent(val act: Activity) : RepairAction {
    /**
     * Null until applyToInternal runs. Because it is declared in the body, it is not part of
     * equals, hashCode or copy.
     */
    var addedEvent: AlignerTrace.AlignerEvent? = null

    override fun cost(state: AlignerState) = act.modelMoveCostFor(null, state.curTrace)

    override fun applyToInternal(state: AlignerState): AlignerState {
        val (newTrace, newEvent) = state.curTrace.addEvent(act)
        addedEvent = newEvent
        return state.copy(
            curTrace = newTrace
        )

    }
    override fun toHtmlString(state: AlignerState): String {
        return "${"AddEvent".fontColorHtmlFor()}(${act.toHtmlString()})".parenthesisToIndentedNewlineStringHtml()
    }
}
