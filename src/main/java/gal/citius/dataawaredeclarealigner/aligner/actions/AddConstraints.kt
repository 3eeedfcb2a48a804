/*
 * Defines a repair action that attaches a set of control-flow generators and a set of boolean data
 * expressions to one event of the aligner's current trace, charging a fixed cost. Applying it
 * copies the state with its trace replaced by the trace's own addConstraints result, forwarding
 * the aligner's debugChecks flag. The HTML label drops the control-flow part when the generators'
 * metadata is empty, and drops the data part when no expressions are given.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGen
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.escapeHtml
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Adds control-flow and data constraints to the event [ev] of the current trace.
 */
data class AddConstraints(val ev: AlignerTrace.AlignerEvent,
                          val controlFlowConstraints: Set<ControlFlowGen>,
                          val attrName: String?,
                          val dataConstraints: Set<KExpr<KBoolSort>>,
                          val cost: Long = 1L
) : RepairAction {

    /**
     * The state is ignored: the cost is the constructor value, 1 unless overridden.
     */
    override fun cost(state: AlignerState) = cost

    override fun applyToInternal(state: AlignerState): AlignerState {
        return state.copy(
            curTrace = state.curTrace.addConstraints(ev, controlFlowConstraints, attrName, dataConstraints, state.aligner.debugChecks)
        )
    }

    /**
     * The control-flow part is hidden when the summed sizes of every generator's meta(state) is
     * zero, so two generators that both have empty metadata still print nothing. A missing
     * attribute name is shown as italic null.
     */
    override fun toHtmlString(state: AlignerState): String {
        return ("${"AddConstraints".fontColorHtmlFor()}${escapeHtml("(")}" +
                "${ev.toHtmlString(false)}" +
                (if (controlFlowConstraints.map { it.meta(state) }.sumOf { it.size } == 0) "" else
                    "${escapeHtml(", ")}${controlFlowConstraints.joinToString(separator = escapeHtml("<br align=\"left\"/>")) {it.toHtmlString(state)}}" ) +
                (if (dataConstraints.isEmpty()) "" else
                    "${escapeHtml(", [a: ")}${attrName?.let { it.fontColorHtmlFor() } ?: "<i>null</i>"}${escapeHtml("] ")}" +
                            dataConstraints.joinToString(separator = escapeHtml(" and ")) {
                                var baseHtml = it.colorizeKExprHtml()
                                // Replace raw event ids in the expression with their HTML rendering
                                for (ev in state.curTrace.events) {
                                    // After colorizing, event ids appear HTML-escaped between
                                    // angle brackets, so the search pattern uses the escaped
                                    // forms.
                                    val pattern = "&lt;${ev.nameWithId}&gt;"
                                    // Every event of the rendering state's current trace is tried,
                                    // so each id found in the expression becomes that event's HTML
                                    // label.
                                    baseHtml = baseHtml.replace(pattern, "&lt;${ev.toHtmlString(false)}&gt;")
                                }
                                baseHtml
                            }) +
                "${escapeHtml(")")}").parenthesisToIndentedNewlineStringHtml()

    }
}
