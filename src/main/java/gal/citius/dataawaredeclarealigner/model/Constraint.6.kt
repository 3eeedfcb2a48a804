package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

sealed interface Constraint {

    /**
     * Throws IllegalStateException unless every act and tgt activity is permanent. A trace
     * reference other than the "ANY" constant is rejected unless allowAnyTraceReference is set.
     */
    fun checkReferencesValid(allowAnyTraceReference : Boolean) {
        if (act.any { !it.isPermanent } || tgt.any { !it.isPermanent }) error("Constraints can by definition only refer to permanent activities")
        val anyActivityReference = BooleanExpressionsContext.ctx.mkBoolConst("ANY")
        usedVariablesOfType<BooleanExpressionsSort.TraceReference>(true).forEach {
            if (it != anyActivityReference && !allowAnyTraceReference) error("Constraints ca not refer to other traces")
            // When such references are allowed, every act and tgt activity is rechecked with the
            // flag off, once per non-"ANY" reference.
            if (it != anyActivityReference && allowAnyTraceReference) listOf(act, tgt).forEach {set -> set.forEach {
                act -> act.checkReferencesValid(false)
            } }
        }
    }


    data class ChainResponse(override val act : Set<Activity>, override val tgt: Set<Activity>, override val actC: Set<KExpr<KBoolSort>> = setOf(), override val tgtC: Set<KExpr<KBoolSort>> = setOf(), override val corC: Set<KExpr<KBoolSort>> = setOf()) : Constraint {
        /**
         * Validation runs at construction, so an invalid constraint is never created.
         */
        init { checkReferencesValid(true) }
        constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Target comes first here, so positional arguments differ from ChainResponse.
     */
    data class AlternatePrecedence(
        override val tgt: Set<Activity>,
        override val act: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        init { checkReferencesValid(true) }
        constructor(tgt: Activity, act: Activity, tgtC: Set<KExpr<KBoolSort>> = emptySet(), actC: Set<KExpr<KBoolSort>> = emptySet(), corC: Set<KExpr<KBoolSort>> = emptySet()) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }
}
