package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

// Constraint types RespondedExistence and Response. Each type stores its activity sets
// and checks its references when it is created.
sealed interface Constraint {
        data class RespondedExistence(
            override val act: Set<Activity>,
            override val tgt: Set<Activity>,
            override val actC: Set<KExpr<KBoolSort>> = setOf(),
            override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
            override val corC: Set<KExpr<KBoolSort>> = setOf(),
        ) : Constraint {
            init {
                // Runs on every construction, including copy() and the single-activity
                // constructor, because both go through the primary constructor.
                checkReferencesValid(true)
            }

            /**
             * Wraps one activation and one target activity in singleton sets; the condition sets
             * default to empty.
             */
            constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()): this(setOf(act), setOf(tgt), actC, tgtC, corC)
        }

        data class Response(
            override val act: Set<Activity>,
            override val tgt: Set<Activity>,
            override val actC: Set<KExpr<KBoolSort>> = setOf(),
            override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
            override val corC: Set<KExpr<KBoolSort>> = setOf(),
        ) : Constraint {
            init {
                // As in RespondedExistence, copy() and the secondary constructor also reach this
                // check.
                checkReferencesValid(true)
            }

            constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()): this(setOf(act), setOf(tgt), actC, tgtC, corC)
        }
}
