package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.util.algorithms.astar.AStarAction

/**
 * A repair action performed on a trace.
 */
sealed interface RepairAction : AStarAction {
    /**
     * Computes the cost of this action, given a state, without applying
     */
    fun cost(state: AlignerState): Long

    /**
     * Called by AStar, this changes the state and assigns the previous state.
     * It also updates the cost.
     */
    fun applyTo(state: AlignerState): AlignerState =
        applyToInternal(
            state.copy(
                parent = state,
                lastAction = this,
                cost = state.cost + cost(state)
            )
        )

    /**
     * Override this to change the state
     */
    fun applyToInternal(state: AlignerState): AlignerState
    /**
     * Renders this action for the state it would be applied to, before any change.
     */
    fun toHtmlString(state: AlignerState): String
}
