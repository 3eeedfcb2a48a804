/*
 * Builds repair candidates for an activation with fewer certain targets than the lower bound of
 * its target count. repairs() joins four families in order: forcing maybe targets through extra
 * constraints, adding an event and then forcing it, freeing attributes of targets that never
 * satisfy, and removing boundary or chained events. The removal family reads the event order from
 * the state's SMT expression through controlFlow().
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.actions.AddConstraints
import gal.citius.dataawaredeclarealigner.aligner.actions.AddEvent
import gal.citius.dataawaredeclarealigner.aligner.actions.FreeAttribute
import gal.citius.dataawaredeclarealigner.aligner.actions.LazyAction
import gal.citius.dataawaredeclarealigner.aligner.actions.MultiAction
import gal.citius.dataawaredeclarealigner.aligner.actions.RemoveEvent
import gal.citius.dataawaredeclarealigner.aligner.actions.RepairAction
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintMeta.RangeDir
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintMeta.RangeKind
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.ksmt.expr.KAndExpr
import io.ksmt.expr.KConst
import io.ksmt.expr.KExpr
import io.ksmt.expr.KGtArithExpr
import io.ksmt.expr.KLtArithExpr
import io.ksmt.sort.KBoolSort

import kotlin.math.max

/**
 * Corresponding repairs operation when the current alignment has too few target events for the constraint operator
 * to hold.
 *
 * Available repairs:
 * - [AddConstraints] forcing maybe targets
 * - [AddEvent] followed by forcing the added event
 * - [FreeAttribute]
 * - [RemoveEvent]
 */
data class TooFewTargets(override val csa: AlignerConstraintStateActivation) : CheckAndRepairs {

    /**
     * Lower bound of tgtCount minus the always targets, floored at zero; e.g. tgtCount 2..5 with
     * one always target gives 1, and with three gives 0 rather than -1.
     */
    val missingTargetCount by lazySingle { max(0, csa.tgtCount.first - csa.tgtsAlways.size) }

    override val repairIfUnsat: KExpr<KBoolSort> by lazySingle { csa.ctx.mkBool(missingTargetCount == 0) }

    override fun repairs(): List<RepairAction> {
        return repairForceMaybe() + repairAddEvent() + repairFreeAttributes() + repairRemoveEventsUntilTargetInRange()
    }

    /**
     * Consider maybe targets as targets
     */
    private fun repairForceMaybe(): List<RepairAction> {
        return csa.tgtsMaybe.map { tgt -> repairForceMaybe(tgt) }
    }

    private fun repairForceMaybe(tgt: AlignerEvent): RepairAction {
        // Makes tgt count as a target by adding its target constraints and the correlation
        // constraints between the activation and tgt, tagged with a control-flow generator for
        // this activation and tgt.
        return AddConstraints(
            tgt,
            setOf(ControlFlowGenCSA(csa, tgt.id)),
            null,
            csa.tgtCFor(tgt) + csa.corCFor(csa.activation, tgt)
        )
    }

    /**
     * Add event to trace
     */
    private fun repairAddEvent(): List<RepairAction> {
        // One candidate per target activity; the lambda reads addedEvent only when the LazyAction
        // runs, so it must follow addEvent inside the MultiAction or the !! throws.
        return csa.tgt.map { tgtAct ->
            val addEvent = AddEvent(tgtAct)
            MultiAction(
                listOf(
                    addEvent,
                    LazyAction { repairForceMaybe(addEvent.addedEvent!!) },
                )
            )
        }
    }

    private fun repairFreeAttributes(): List<FreeAttribute> {
        // Only targets whose test result is NEVER are freed; other results give no candidate.
        return csa.tgtsAndSat.filter { (_, sat) -> sat == AlignerState.SatTestResult.NEVER }.flatMap { (tgt, _) ->
            FreeAttribute.from(csa, tgt, negateExpr = false, cfTargets = setOf(tgt))
        }
    }

    /**
     * Remove some events such that the target event can better fit the requirements.
     */
    private fun repairRemoveEventsUntilTargetInRange(): List<RemoveEvent> {
        // INIT removes events with no predecessor, END those with no successor, and CHAIN those
        // ordered after the activation when forwards or before it otherwise; any other kind gives
        // nothing.
        val (removeForward, removeFrom) = when (csa.tgtKind) {
            RangeKind.INIT -> true to null
            RangeKind.END -> false to null
            RangeKind.CHAIN -> (csa.tgtDir == RangeDir.FORWARDS) to csa.activation!!
            else -> return emptyList()
        }

        // Nothing to remove when every target always satisfies, which also holds for an empty
        // target list.
        if (csa.tgtsAndSat.all { it.second == AlignerState.SatTestResult.ALWAYS }) {
            return emptyList()
        }

        // Each set starts from every event and loses those on the later side (noPreviousEvent) or
        // earlier side (noNextEvent) of an ordering pair; only one of the three sets is non-null.
        val noPreviousEvent = if (removeForward && removeFrom == null) csa.state.curTrace.events.toMutableSet() else null
        val noNextEvent = if (!removeForward && removeFrom == null) csa.state.curTrace.events.toMutableSet() else null
        val chainedEvents = if (removeFrom != null) mutableSetOf<AlignerEvent>() else null

        for ((lhs, rhs) in csa.state.controlFlow()) {
            // The id is parsed from the text after the last '@'; a non-numeric suffix makes toLong
            // throw.
            val lhsEvId = lhs.namespace!!.split("@").last().toLong()
            val rhsEvId = rhs.namespace!!.split("@").last().toLong()

            // E.g. pairs e1<e2 and e2<e3 leave {e1} here and {e3} in noNextEvent.
            noPreviousEvent?.apply {
                csa.state.curTrace.events.find { it.id == rhsEvId }?.let { remove(it) }
            }
            noNextEvent?.apply {
                csa.state.curTrace.events.find { it.id == lhsEvId }?.let { remove(it) }
            }

            removeFrom?.let {
                when {
                    // The !! needs every id in the control flow to match an event of the current
                    // trace.
                    lhsEvId == removeFrom.id && removeForward -> chainedEvents?.add(csa.state.curTrace.events.find { it.id == rhsEvId }!!)
                    rhsEvId == removeFrom.id && !removeForward -> chainedEvents?.add(csa.state.curTrace.events.find { it.id == lhsEvId }!!)
                }
            }
        }

        return when {
            removeFrom == null && removeForward -> noPreviousEvent!!
            removeFrom == null && !removeForward -> noNextEvent!!
            else -> chainedEvents!!
        }.map { RemoveEvent(it) }
    }

    companion object {
        /**
         * Parse the control-flow
         */
        internal fun AlignerState.controlFlow(): List<Pair<VariableRef, VariableRef>> {
            // A non-conjunction gives no pairs; each pair puts the earlier side first, so a<b
            // gives (a,b) and a>b gives (b,a).
            return (smtExpr as? KAndExpr)?.args.orEmpty().mapNotNull { expr ->
                val (lhs, rhs) = when (expr) {
                    is KLtArithExpr<*> -> expr.lhs to expr.rhs
                    is KGtArithExpr<*> -> expr.rhs to expr.lhs
                    else -> return@mapNotNull null
                }

                if (lhs is KConst<*> && rhs is KConst<*>) {
                    val lhsRef = VariableRef.fromCanonicalString(lhs.decl.name)
                    val rhsRef = VariableRef.fromCanonicalString(rhs.decl.name)

                    // Keeps only comparisons with timestamp variables on both sides, so each pair
                    // is an event ordering.
                    if (lhsRef.name != VariableRef.safeLabel("time:timestamp")
                        || rhsRef.name != VariableRef.safeLabel("time:timestamp")) return@mapNotNull null

                    lhsRef to rhsRef
                } else null
            }
        }
    }
}
