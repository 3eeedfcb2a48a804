package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState

/**
 * Action that leaves the state unchanged and costs nothing.
 */
data object NoAction : RepairAction {
    override fun cost(state: AlignerState): Long = 0
    /**
     * Returns the same state; applyTo still records previous, action and an unchanged cost.
     */
    override fun applyToInternal(state: AlignerState): AlignerState = state
    override fun toHtmlString(state: AlignerState) = "NoAction"
}
