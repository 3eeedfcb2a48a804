/*
 * Wraps a factory that builds a RepairAction and hands each call to a fresh invocation of it, so
 * the action is only built when used and is rebuilt on every call.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState

data class LazyAction(
    val action: () -> RepairAction
) : RepairAction {

    override fun cost(state: AlignerState): Long {
        return action().cost(state)
    }

    override fun applyToInternal(state: AlignerState): AlignerState {
        return action().applyToInternal(state)
    }

    override fun toHtmlString(state: AlignerState): String {
        return action().toHtmlString(state)
    }
}
