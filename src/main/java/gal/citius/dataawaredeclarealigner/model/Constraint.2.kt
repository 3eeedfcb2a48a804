package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

sealed interface Constraint {

    /**
     * Existence constraint with [n] occurrences of [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Existence(
        override val n: Int = 1,
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            // Runs on every construction, including the single-activity constructors and copy(),
            // since both go through the primary constructor.
            checkReferencesValid(true)
        }

        /**
         * Convenience form for one activity: wraps it in a singleton set and fixes n at 1.
         */
        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(1, setOf(tgt), tgtC)
    }

    /**
     * Absence of [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Absence(
        override val n: Int = 1,
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(1, setOf(tgt), tgtC)
    }

    /**
     * Exactly [n] occurrences of [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Exactly(
        override val n: Int,
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        /**
         * Unlike Existence and Absence, n has no default here, so the count must always be given.
         */
        constructor(n: Int, tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(n, setOf(tgt), tgtC)
    }

    /**
     * Init constraint - the trace needs to start with [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Init(
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        /**
         * Init takes no count; the single activity becomes a one-element tgt set.
         */
        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(setOf(tgt), tgtC)
    }
}
