package gal.citius.dataawaredeclarealigner.model

import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Sealed, so a when over Constraint can cover every kind without an else branch; adding a kind
 * makes such whens non-exhaustive.
 */
sealed interface Constraint {

    /**
     * Every occurrence of src is immediately followed by tgt
     * with no other events in between. Every tgt must be immediately preceded by exactly one src
     * @param act source activities
     * @param tgt target activities
     * @param actC source activity data conditions
     * @param tgtC target activity data conditions
     * @param corC correlation data conditions
     */
    data class ChainSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = setOf(),
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
        override val corC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        /**
         * Runs for every instance, including ones built through the secondary constructor, since
         * that constructor delegates to the primary one.
         */
        init {
            checkReferencesValid(true)
        }
        /**
         * Single-activity shorthand: each activity becomes a one-element set, and omitted
         * conditions stay empty sets.
         */
        constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()):
                this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Forbid that both exist
     * @param act first activity
     * @param tgt second activity
     * @param actC first activity data conditions
     * @param tgtC second activity data conditions
     * @param corC correlation data conditions
     */
    data class NotCoExistence(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = setOf(),
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
        override val corC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        /**
         * Also reached through the single-activity constructor below.
         */
        init {
            checkReferencesValid(true)
        }
        constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()):
                this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }
}
