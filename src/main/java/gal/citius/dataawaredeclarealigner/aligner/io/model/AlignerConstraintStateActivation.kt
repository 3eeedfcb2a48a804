package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.aligner.AlignerState.SatTestResult
import gal.citius.dataawaredeclarealigner.aligner.checks.CheckAndRepairs
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGenCSA
import gal.citius.dataawaredeclarealigner.aligner.checks.TooFewTargets
import gal.citius.dataawaredeclarealigner.aligner.checks.TooManyActivations
import gal.citius.dataawaredeclarealigner.aligner.checks.TooManyTargets
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Implementation of [IAlignerConstraintState] for a single activation.
 * @property constraint The base constraint.
 * @property activation The activation event. If `null`, the constraint is handled as if it had been activated.
 */
data class AlignerConstraintStateActivation(
    override val constraint: IAlignerConstraintState,
    override val activation: AlignerEvent?,
) : IAlignerConstraintStateActivation, IAlignerConstraintState by constraint {

    /**
     * The result of the test whether the constraint activation is satisfied (if the activation is not `null`).
     * [NEVER][SatTestResult.NEVER] if the activation is a violation.
     */
    override val actSat: SatTestResult by lazySingle {
        val actEv = activation
        if (actEv != null) {
            state.isSatTest(ctx.mkAnd(actCFor(actEv).toList()))
        } else SatTestResult.ALWAYS
    }

    /**
     * The expressions that must hold for the given event to be a target of this activation.
     */
    internal fun exprForTgt(tgt: AlignerEvent): Set<KExpr<KBoolSort>> {
        val controlFlowConstraints = ControlFlowGenCSA(this, tgt.id)
            .constraints(state)
        val tgtConstraints = tgtCFor(tgt)
        // With no activation event there is nothing to correlate, so a target only needs its
        // control-flow and target conditions.
        val corConstraints = if (activation != null) corCFor(activation, tgt) else emptySet()
        // Set union, so an expression produced by more than one source is kept once.
        return controlFlowConstraints + tgtConstraints + corConstraints
    }

    /**
     * For all possible targets of the activation, which ones can satisfy the constraint.
     */
    override val tgtsAndSat: List<Pair<AlignerEvent, SatTestResult>> by lazySingle {
        // One satisfiability test per candidate target, run once and cached, in the order of
        // allTargetEvents.
        allTargetEvents.map { tgt ->
            Pair(tgt, state.isSatTest(state.ctx.mkAnd(exprForTgt(tgt).toList())))
        }
    }

    /**
     * Possible targets of the activations that can always satisfy the constraint.
     * This is a subset of the possible targets in [the original constraint][constraint].
     */
    override val tgtsAlways: List<AlignerEvent> by lazySingle {
        tgtsAndSat.filter { it.second == SatTestResult.ALWAYS }.map { it.first }
    }

    /**
     * Each target falls into at most one of the ALWAYS, MAYBE and NEVER lists, since each has a
     * single test result.
     */
    override val tgtsMaybe: List<AlignerEvent> by lazySingle {
        tgtsAndSat.filter { it.second == SatTestResult.MAYBE }.map { it.first }
    }

    override val tgtsNever: List<AlignerEvent> by lazySingle {
        tgtsAndSat.filter { it.second == SatTestResult.NEVER }.map { it.first }
    }
    override val checksAndRepairs: Set<CheckAndRepairs> by lazySingle {
        setOf(
            TooManyActivations(this),
            TooFewTargets(this),
            TooManyTargets(this)
        )
    }

    override val satisfied: Boolean by lazySingle {
        // True only when none of the three checks needs repairs.
        checksAndRepairs.all { c -> !c.needsRepairs() }
    }

}
