/*
 * Chains repair actions in list order, so the cost, state change and HTML of each action all use
 * the state left by the ones before it.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState

/**
 * A combination of multiple actions performed at once.
 */
data class MultiAction(val actions: List<RepairAction>) : RepairAction {
    /**
     * An empty list costs 0 and leaves the state unchanged.
     */
    override fun cost(state: AlignerState): Long =
        actions.fold(state to 0L) { (s, c), a -> a.applyToInternal(s) to c + a.cost(s) }.second

    override fun applyToInternal(state: AlignerState): AlignerState =
        actions.fold(state) { s, a -> a.applyToInternal(s) }

    override fun toHtmlString(state: AlignerState): String =
        actions
            .fold(state to StringBuilder()) { (s, sb), a ->
                sb.append(a.toHtmlString(s))
                a.applyToInternal(s) to sb
            }
        .second
        .toString()
}
