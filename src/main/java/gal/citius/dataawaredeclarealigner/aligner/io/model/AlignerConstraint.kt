/*
 * Bundles a Constraint with its Aligner and target-range meta and exposes both through interface
 * delegation; forState pairs this bundle with one AlignerState by building a new
 * AlignerConstraintState on each call.
 */
package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.aligner.Aligner
import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.model.Constraint

data class AlignerConstraint(
    override val aligner: Aligner,
    override val constraint: Constraint,
    override val meta: AlignerConstraintMeta
) : Constraint by constraint, IAlignerConstraintMeta by meta, IAlignerConstraint {
    override fun forState(state: AlignerState): AlignerConstraintState {
        return AlignerConstraintState(this, state)
    }
}
