package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Interface representing a constraint in a data-aware declarative business process.
 */
sealed interface Constraint {

    /**
     * Chain precedence constraint.
     *
     * In this pattern, [tgt] must be the immediately preceding event of the activities in [act].
     */
    data class ChainPrecedence(
        override val tgt: Set<Activity>,
        override val act: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {

        init {
            // Runs for every construction path, including the single-activity constructor and
            // data-class copy(), since all of them go through the primary constructor.
            checkReferencesValid(allowAnyTraceReference = true)
        }

        /**
         * Takes the target before the activation, the reverse of CoExistence's order, so
         * positional calls must follow each class's own parameter order.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet(),
        ) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }

    /**
     * Co-existence constraint between the activations [act] and the targets [tgt].
     *
     * Note that this constraint does not impose any order relation.
     */
    data class CoExistence(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet(),
    ) : Constraint {

        init {
            checkReferencesValid(allowAnyTraceReference = true)
        }

        /**
         * Wraps each single activity in a one-element set and delegates, so the init check still
         * applies.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet(),
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

}
