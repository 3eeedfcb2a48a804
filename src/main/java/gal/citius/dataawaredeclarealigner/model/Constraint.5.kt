package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

interface Constraint {

    /**
     * This constraint enforces that some activity in tgt must precede the occurrence of any of the activities
     * in act. This implies that activities in act must not occur before activities in tgt.
     */
    data class Precedence(
        override val tgt: Set<Activity>,
        override val act: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * This runs for every instance, including those built through the single-activity
         * constructor and through copy(), because both go through the primary constructor.
         */
        init {
            checkReferencesValid(true)
        }

        /**
         * This is a convenience for one activity on each side. Each is wrapped in a one-element
         * set. As in the primary constructor, tgt comes before act here, unlike AlternateResponse.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(
            setOf(tgt),
            setOf(act),
            tgtC,
            actC,
            corC
        )
    }

    /**
     * This constraint enforces that after an activity from act occurs, an activity from tgt must occur.
     * It also forbids the occurrence of another activity from act before one from tgt occurs.
     */
    data class AlternateResponse(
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
         * Here act comes before tgt, the reverse of Precedence, so positional arguments must
         * follow each class's own order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(
            setOf(act),
            setOf(tgt),
            actC,
            tgtC,
            corC
        )
    }
}
