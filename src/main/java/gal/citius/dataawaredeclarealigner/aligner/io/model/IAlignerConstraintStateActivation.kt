/*
 * Represents one activation of a state-bound constraint, which may have no activation event. It
 * carries the activation's sat result, the targets split into always, maybe and never, and the
 * attached checks and repairs.
 */
package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.checks.CheckAndRepairs
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent

interface IAlignerConstraintStateActivation : IAlignerConstraintState {
    override val constraint: IAlignerConstraintState
    val activation: AlignerEvent?
    val actSat: AlignerState.SatTestResult
    val tgtsAndSat: List<Pair<AlignerEvent, AlignerState.SatTestResult>> // get tgts and their sat results
    val tgtsAlways: List<AlignerEvent>
    val tgtsMaybe: List<AlignerEvent>
    val tgtsNever: List<AlignerEvent>
    val checksAndRepairs: Set<CheckAndRepairs>
    override val satisfied: Boolean
}
