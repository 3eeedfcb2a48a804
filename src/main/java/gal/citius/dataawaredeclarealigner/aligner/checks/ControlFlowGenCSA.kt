/*
 * Derives ordering facts among the current trace's events for one constraint activation and the
 * target event with id tgtMainId. meta resolves both events by id on each call and returns nothing
 * when the target is missing, or when the activation event is missing while csa.act is non-empty.
 * It then chooses LessThan and NotInBetween facts by the target's range kind. When neg is set,
 * each LessThan is reversed at the end, while NotInBetween facts pass through unchanged.
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintMeta
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation

data class ControlFlowGenCSA(val csa: AlignerConstraintStateActivation, val tgtMainId: Long, val neg: Boolean = false) : ControlFlowGen {
    /**
     * Removal leaves the instance unchanged because meta looks events up by id afresh each time.
     */
    override fun onRemove(state: AlignerState, removedEvent: AlignerTrace.AlignerEvent): ControlFlowGenCSA = this

    override fun meta(state: AlignerState): Set<ControlFlowGen.ControlFlowGenMeta> {
        val tgtEv = tgtEv(state) ?: return emptySet()
        val actEv = actEv(state)
        if (actEv == null && csa.act.isNotEmpty())
            return emptySet()

        // Built as a lambda so that the UNBOUNDED, INIT and END branches never evaluate actEv!!.
        // FORWARDS puts the activation before the target, and any other direction puts the target
        // before the activation.
        val responseLike: () -> ControlFlowGen.ControlFlowGenMeta.LessThan = {
            if (csa.tgtDir == AlignerConstraintMeta.RangeDir.FORWARDS)
                ControlFlowGen.ControlFlowGenMeta.LessThan(actEv!!, tgtEv)
            else
                ControlFlowGen.ControlFlowGenMeta.LessThan(tgtEv, actEv!!)
        }
        return when (csa.tgtKind) {
            AlignerConstraintMeta.RangeKind.UNBOUNDED ->
                emptySet()
            // The target precedes every other event. For events a, b and target t, this gives t<a
            // and t<b.
            AlignerConstraintMeta.RangeKind.INIT ->
                state.curTrace.events.filter { it.id != tgtMainId }.map { to ->
                    ControlFlowGen.ControlFlowGenMeta.LessThan(
                        tgtEv,
                        to
                    )
                }.toSet()
            AlignerConstraintMeta.RangeKind.END ->
                state.curTrace.events.filter { it.id != tgtMainId }.map { to ->
                    ControlFlowGen.ControlFlowGenMeta.LessThan(
                        to,
                        tgtEv
                    )
                }.toSet()
            AlignerConstraintMeta.RangeKind.ALTERNATE -> {
                // Matches and satisfiability checks come from the state.constraints entry with the
                // same constraint, not from csa. The !! throws when there is no such entry.
                val newCsa = state.constraints.find { it.constraint == csa.constraint.constraint }!!
                val actStateName = newCsa.getNameMatches(newCsa.act)
                // These are other act-name matches whose activation condition is satisfiable, and
                // none of them may fall between the activation and the target.
                val bs =
                    actStateName.filter { it.id != csa.activation!!.id }
                        .filter { cs ->
                            newCsa.state.isSat(
                                newCsa.ctx.mkAnd(newCsa.actCFor(cs).toList()),
                                false
                            )
                        }
                setOf(responseLike()) + bs.map {
                    if (csa.tgtDir == AlignerConstraintMeta.RangeDir.FORWARDS)
                        ControlFlowGen.ControlFlowGenMeta.NotInBetween(
                            it,
                            actEv!!,
                            tgtEv
                        )
                    else
                        ControlFlowGen.ControlFlowGenMeta.NotInBetween(it, tgtEv, actEv!!)
                }
            }
            AlignerConstraintMeta.RangeKind.CHAIN -> {
                // Every event other than the target and the activation must stay outside the pair,
                // so the two end up adjacent.
                val bs =
                    state.curTrace.events.filter { it.id != tgtMainId && it.id != csa.activation!!.id }
                setOf(responseLike()) + bs.map {
                    if (csa.tgtDir == AlignerConstraintMeta.RangeDir.FORWARDS)
                        ControlFlowGen.ControlFlowGenMeta.NotInBetween(it, actEv!!, tgtEv)
                    else
                        ControlFlowGen.ControlFlowGenMeta.NotInBetween(it, tgtEv, actEv!!)
                }
            }
            AlignerConstraintMeta.RangeKind.RESPONSE -> setOf(responseLike())
        }.map {
            // With neg, LessThan(a, t) becomes LessThan(t, a).
            if (neg && it is ControlFlowGen.ControlFlowGenMeta.LessThan)
                ControlFlowGen.ControlFlowGenMeta.LessThan(it.to, it.from)
            else
                it
        }.toSet()
    }

    private fun tgtEv(state: AlignerState): AlignerTrace.AlignerEvent? {
        return eventById(state, tgtMainId)
    }

    private fun actEv(state: AlignerState): AlignerTrace.AlignerEvent? {
        return csa.activation?.let { eventById(state, it.id) }
    }

    override fun toString() = "CFG(${toShortString(csa.state)})"
}
