package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Sealed, so a when over Constraint must handle every subtype listed here.
 */
sealed interface Constraint {
    data class NotSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Wraps each single activity in a one-element set, so both forms build equal instances.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)

        init {
            // This runs for every construction path, including the single-activity constructor and
            // data-class copy(), so no instance skips the reference check.
            checkReferencesValid(allowAnyTraceReference = true)
        }
    }
    data class NotChainSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)

        init {
            checkReferencesValid(allowAnyTraceReference = true)
        }
    }
    // Same as an Existence constraint with a minimum of one occurrence
    class Participation(
        tgt: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by Existence(1, tgt, tgtC) {
        /**
         * Overridden rather than delegated, so simplified always gives an Existence with the same
         * targets and conditions. A new instance is built on each read.
         */
        override val simplified: Constraint get() = Existence(1, tgt, tgtC)
        constructor(
            tgt: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), tgtC)
    }
    // Same as an Absence constraint with n = 2, i.e. at most one occurrence
    class AtMostOne(
        tgt: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by Absence(2, tgt, tgtC) {
        /**
         * Same override as in Participation: each read builds a new Absence with n = 2.
         */
        override val simplified: Constraint get() = Absence(2, tgt, tgtC)
        constructor(
            tgt: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), tgtC)
    }
}
