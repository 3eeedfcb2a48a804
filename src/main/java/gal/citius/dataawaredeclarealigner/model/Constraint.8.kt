package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Sealed, so a when over Constraint can be exhaustive without an else branch.
 */
sealed interface Constraint {
    /** Succession constraint between the `act` and `tgt` activities. */
    data class Succession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        init {
            // Runs in init so every path, including the single-activity constructor and data-class
            // copy(), passes this check before the object is used.
            checkReferencesValid(true)
        }

        constructor( // Build succession relation on simple activities (each set is 1-element-wide)
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /** Alternate succession constraint between the `act` and `tgt` activities. */
    data class AlternateSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        /**
         * Wraps each activity in a one-element set, so AlternateSuccession(a, b) equals
         * AlternateSuccession(setOf(a), setOf(b)).
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }
}
