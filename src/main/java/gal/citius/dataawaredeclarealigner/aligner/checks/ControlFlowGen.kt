package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

interface ControlFlowGen {
    /**
     * Returns null when no event in the current trace has this id.
     */
    fun eventById(state: AlignerState, id: Long): AlignerTrace.AlignerEvent? =
        state.curTrace.events.firstOrNull { it.id == id }


    /**
     * Actions to do after an event in the trace has been marked as absent
     */
    fun onRemove(state: AlignerState, removedEvent: AlignerTrace.AlignerEvent): ControlFlowGen

    /**
     * All the meta data for this control flow constraint
     */
    fun meta(state: AlignerState): Set<ControlFlowGenMeta>

    /**
     * All the SMT expressions that model this control flow constraint
     */
    fun constraints(state: AlignerState): Set<KExpr<KBoolSort>> {
        // LinkedHashSet keeps the order of meta while dropping duplicate expressions.
        return meta(state).mapTo(LinkedHashSet()) { it.toExpr(state.ctx) }
    }

    /**
     * Rich string explaining this control flow for user in a graphviz file
     */
    fun toHtmlString(state: AlignerState): String {
        // The conjunction sign is escaped because the result is embedded as HTML.
        return meta(state).joinToString(" &amp;&amp; ") { it.toHtmlString() }
    }
    /**
     * The string that depicts this constraint with the HTML markup removed
     */
    fun toShortString(state: AlignerState): String {
        return Gv.dropHtml(toHtmlString(state))
    }

    sealed class ControlFlowGenMeta(open val from: AlignerTrace.AlignerEvent, open val to: AlignerTrace.AlignerEvent) {

        abstract fun toExpr(ctx: KContext): KExpr<KBoolSort>
        abstract fun toHtmlString(): String

        data class LessThan(
            override val from: AlignerTrace.AlignerEvent,
            override val to: AlignerTrace.AlignerEvent,
            val strict: Boolean = true,
        ) :
            ControlFlowGenMeta(from, to) {

            override fun toExpr(ctx: KContext): KExpr<KBoolSort> {
                // Strict order, so two events with equal timestamps violate this constraint. The
                // trace's own order is not strict: a log may hold events with equal timestamps.
                return with(ctx) { if (strict) from.timestampExpr lt to.timestampExpr else from.timestampExpr le to.timestampExpr }
            }

            override fun toHtmlString(): String {
                return from.toHtmlString(false) + "→" + to.toHtmlString(false)
            }



        }

        data class NotInBetween(
            val notPresent: AlignerTrace.AlignerEvent,
            override val from: AlignerTrace.AlignerEvent,
            override val to: AlignerTrace.AlignerEvent
        ) :
            ControlFlowGenMeta(from, to) {
            override fun toExpr(ctx: KContext): KExpr<KBoolSort> {
                // Forbids notPresent strictly between from and to; with from=1, to=3, notPresent=2
                // fails, while notPresent equal to 1 or 3 still holds.
                return ctx.mkNot(
                    with(ctx) {
                        (from.timestampExpr lt notPresent.timestampExpr) and
                            (notPresent.timestampExpr lt to.timestampExpr)
                    }
                )
            }

            override fun toHtmlString(): String {
                return "not(" + from.toHtmlString(false) + "→" + notPresent.toHtmlString(false) + "→" + to.toHtmlString(
                    false
                ) + ")"
            }



        }

    }

}
