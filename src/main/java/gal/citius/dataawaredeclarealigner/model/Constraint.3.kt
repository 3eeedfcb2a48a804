package gal.citius.dataawaredeclarealigner.model

import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Represents a data-aware constraint.
 */
sealed interface Constraint {

    /**
     * End(a).
     */
    data class End(override val tgt: Set<Activity>, override val tgtC: Set<KExpr<KBoolSort>> = emptySet()) : Constraint {

        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = emptySet()) : this(setOf(tgt), tgtC)

        init {
            checkReferencesValid(true)
        }

    }

    /**
     * Choice(OR(a[i], b[j])).
     */
    data class Choice(
        override val tgt: Set<Activity>,
        override val tgtC: MutableSet<KExpr<KBoolSort>> = mutableSetOf()
    ) : Constraint { // CHOICE

        constructor(tgt: Activity, tgtC: MutableSet<KExpr<KBoolSort>> = mutableSetOf()) : this(setOf(tgt), tgtC)

        /**
         * Merges both activity sets into one target set, so the resulting Choice keeps no separate
         * activation side.
         */
        constructor(
            act: Set<Activity>, tgt: Set<Activity>, actC: Set<KExpr<KBoolSort>> = emptySet(), tgtC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(act + tgt) {
            // Pairs every activation condition with every target condition. For example, {c1, c2}
            // and {d1} give {OR(c1, d1), OR(c2, d1)}. If either set is empty, no condition is
            // added.
            for (c in actC)
                for (d in tgtC)
                    this.tgtC.add(ctx.mkOr(c, d))
            // The init block ran before tgtC was filled, so the added conditions are checked here.
            checkReferencesValid(true)
        }

        init {
            checkReferencesValid(true)
        }

    }

    /**
     * ExclusiveChoice(Choice(l[i], r[j]), Choice(OR(l[i], r[j]), NOT(OR(l[i], r[j])))).
     */
    data class ExclusiveChoice(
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
            checkReferencesValid(true)
        }

    }

}
