/*
 * Flags an activation whose possible target events exceed the upper end of its allowed target
 * count, and hands all targets to the shared repairs.
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState.SatTestResult
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

import kotlin.Pair

data class TooManyTargets(override val csa: AlignerConstraintStateActivation) : TooManyCommon() {
    override val repairIfUnsat: KExpr<KBoolSort> by lazySingle {
        // Example: 3 non-NEVER targets with a range ending at 2 gives 1, so the expression is
        // false.
        val possible = csa.tgtsAndSat.count { (_, isSat) -> isSat != SatTestResult.NEVER }
        csa.ctx.mkBool(possible - csa.tgtCount.last <= 0)
    }

    override val tooManyEvents: List<Pair<AlignerEvent, SatTestResult>>
        get() = csa.tgtsAndSat
}
