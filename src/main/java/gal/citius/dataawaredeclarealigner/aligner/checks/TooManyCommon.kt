/*
 * Builds the candidate repairs shared by checks that find too many matching events for a
 * constraint activation. Subclasses supply the offending events with their satisfiability results,
 * and repairs() turns each event into alternative actions: removing it if it belongs to the
 * original trace, negating the conditions it may satisfy when its result is MAYBE, and freeing its
 * attributes. Every helper appends to one shared mutable list, so the result is a pool of
 * alternatives rather than a sequence meant to be applied together.
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState.SatTestResult
import gal.citius.dataawaredeclarealigner.aligner.actions.AddConstraints
import gal.citius.dataawaredeclarealigner.aligner.actions.FreeAttribute
import gal.citius.dataawaredeclarealigner.aligner.actions.RemoveEvent
import gal.citius.dataawaredeclarealigner.aligner.actions.RepairAction
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent

import kotlin.Pair

abstract class TooManyCommon : CheckAndRepairs {
    override fun repairs(): List<RepairAction> {
        val repairs = mutableListOf<RepairAction>()
        val allExtraEvents = tooManyEvents
        // With no activation, no targets allowed and a single target activity that no other
        // constraint uses, only the first extra event is repaired.
        val extraEvents = when {
            this is TooManyTargets &&
                    csa.activation == null &&
                    csa.tgtCount.last == 0 &&
                    csa.tgt.size == 1 &&
                    csa.state.model.constraints.none {
                        // Only other model constraints count here, since the current constraint is
                        // excluded by equality.
                        it != csa.constraint.constraint.constraint && csa.tgt.single() in it.allActivities
                    } ->
                listOf(tooManyEvents.first())

            else -> allExtraEvents
        }

        // The helpers run in this order, so each event's removal comes first in the list, then its
        // negations, then its attribute freeing.
        for ((extraEvent, extraEventSat) in extraEvents) {
            repairRemoveEvent(extraEvent, repairs)
            repairNegateConstraints(extraEventSat, extraEvent, repairs)
            repairFreeAttribute(repairs, extraEvent)
        }
        return repairs
    }

    private fun repairFreeAttribute(
        repairs: MutableList<RepairAction>,
        extraEvent: AlignerEvent,
    ) {
        val isTarget = this is TooManyTargets
        // The target set passed along keeps only targets whose result is not NEVER.
        repairs += FreeAttribute.from(
            csa,
            extraEvent,
            isTarget,
            csa.tgtsAndSat
                .filter { it.second != SatTestResult.NEVER }
                .map { it.first }
                .toSet(),
        )

        // Activation checks also free the activation event itself, looking up its activity in the
        // model; both !! assert that the activation and that activity exist.
        if (this !is TooManyActivations) return
        repairs += FreeAttribute.from(
            csa,
            csa.activation!!,
            csa.activation,
            csa.state.model.activityByName(csa.activation.activity)!!,
            true,
            mutableSetOf(),
        )
    }

    private fun repairNegateConstraints(
        extraEventSat: SatTestResult,
        extraEvent: AlignerEvent,
        repairs: MutableList<RepairAction>,
    ) {
        // Events with any result other than MAYBE get no negation repair.
        if (extraEventSat != SatTestResult.MAYBE) return
        // If the extra event is the activation itself, its activation conditions are negated;
        // otherwise its target conditions and its correlation conditions with the activation are
        // negated together.
        val toNeg = when (csa.activation) {
            extraEvent -> csa.actCFor(extraEvent)
            else -> csa.tgtCFor(extraEvent) + csa.corCFor(csa.activation, extraEvent)
        }
        val negC = csa.ctx.mkNot(csa.ctx.mkAnd(toNeg.toList()))

        // The data negation is offered only when it is satisfiable in the current state, while the
        // control-flow negation below is always added.
        if (csa.state.isSat(negC)) {
            repairs += AddConstraints(
                ev = extraEvent,
                controlFlowConstraints = emptySet(),
                attrName = null,
                dataConstraints = setOf(negC)
            )
        }

        repairs += AddConstraints(
            ev = extraEvent,
            controlFlowConstraints = setOf(ControlFlowGenCSA(csa, extraEvent.id, neg = true)),
            attrName = null,
            dataConstraints = emptySet()
        )
    }

    private fun repairRemoveEvent(
        extraEvent: AlignerEvent,
        repairs: MutableList<RepairAction>,
    ) {
        // Events not in the original trace are never offered for removal.
        if (csa.state.curTrace.isOriginal(extraEvent))
            repairs += RemoveEvent(extraEvent)
    }

    abstract val tooManyEvents: List<Pair<AlignerEvent, SatTestResult>>
}
