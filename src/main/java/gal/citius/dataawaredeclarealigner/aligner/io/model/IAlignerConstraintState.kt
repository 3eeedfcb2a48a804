/*
 * Binds an aligner constraint to one AlignerState and exposes its activations, every target event
 * it considers and whether it is satisfied there.
 */
package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent

interface IAlignerConstraintState : IAlignerConstraint {
    override val constraint: IAlignerConstraint
    val state: AlignerState
    val activations: Set<AlignerConstraintStateActivation>
    val allTargetEvents: Set<AlignerEvent>

    val satisfied: Boolean
}
