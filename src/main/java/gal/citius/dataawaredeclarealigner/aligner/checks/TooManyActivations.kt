/*
 * Checks a constraint for too many activations, passing the activation and its test result to the
 * shared TooManyCommon repairs.
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

data class TooManyActivations(override val csa: AlignerConstraintStateActivation) : TooManyCommon() {

    override val repairIfUnsat: KExpr<KBoolSort> by lazySingle {
        if (csa.activation == null) {
            csa.ctx.mkBool(true)
        } else {
            // True when there is no activation; otherwise true only if the target range already
            // fits, e.g. range 1..2 with one always and one maybe target gives true.
            csa.ctx.mkBool(
                csa.tgtsAlways.size >= csa.tgtCount.first && (csa.tgtsAlways.size + csa.tgtsMaybe.size) <= csa.tgtCount.last
            )
        }
    }

    override val tooManyEvents: List<Pair<AlignerTrace.AlignerEvent, AlignerState.SatTestResult>>
        get() = csa.activation?.let { listOf(it to csa.actSat) }.orEmpty()
}
