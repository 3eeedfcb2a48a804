package gal.citius.dataawaredeclarealigner.model

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

interface Constraint {

    /**
     * Constructs a negation of the [RespondedExistence] constraint.
     *
     * This is equivalent to the [NotCoExistence] constraint.
     *
     * @param act The set of activation activities.
     * @param tgt The set of target activities.
     */
    class NotRespondedExistence constructor(
        act: Set<Activity>,
        tgt: Set<Activity>,
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotCoExistence(act, tgt, actC, tgtC, corC) {
        /**
         * Plain constructor parameters are not in scope in a member function, so these names
         * resolve to members delegated to the wrapped NotCoExistence. Each call returns a new
         * instance of that template rather than this alias.
         */
        override fun getSimplified(): Constraint = NotCoExistence(act, tgt, actC, tgtC, corC)

        /**
         * Single-activity form; each activity becomes a one-element set, and the condition sets
         * default to empty.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Constructs a negation of the [ChainResponse] constraint.
     *
     * This is equivalent to the [NotChainSuccession] constraint.
     *
     * @param act The set of activation activities.
     * @param tgt The set of target activities.
     */
    class NotChainResponse constructor(
        act: Set<Activity>,
        tgt: Set<Activity>,
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotChainSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * Rebuilds the NotChainSuccession this alias already delegates to, with the same sets, as
         * a new instance on every call.
         */
        override fun getSimplified(): Constraint = NotChainSuccession(act, tgt, actC, tgtC, corC)

        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Constructs a negation of the [ChainPrecedence] constraint.
     *
     * This is equivalent to the [NotChainSuccession] constraint with the roles of activation and target reversed.
     *
     * @param tgt The set of target activities.
     * @param act The set of activation activities.
     */
    class NotChainPrecedence(
        tgt: Set<Activity>,
        act: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotChainSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * Target comes first here, as in Precedence. The swap lives only in the delegate call:
         * NotChainPrecedence(a, b) gives tgt={a}, act={b} and delegates to
         * NotChainSuccession(act={b}, tgt={a}).
         */
        override fun getSimplified(): Constraint = NotChainSuccession(act, tgt, actC, tgtC, corC)

        /**
         * Single-activity form, still target first; each activity becomes a one-element set.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }

    /**
     * Constructs a negation of the [Response] constraint.
     *
     * This is equivalent to the [NotSuccession] constraint.
     *
     * @param act The set of activation activities.
     * @param tgt The set of target activities.
     */
    class NotResponse constructor(
        act: Set<Activity>,
        tgt: Set<Activity>,
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * Rebuilds the NotSuccession this alias already delegates to, as a new instance on every
         * call.
         */
        override fun getSimplified(): Constraint = NotSuccession(act, tgt, actC, tgtC, corC)

        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Constructs a negation of the [Precedence] constraint.
     *
     * This is equivalent to the [NotSuccession] constraint with the roles of activation and target reversed.
     *
     * @param tgt The set of target activities.
     * @param act The set of activation activities.
     */
    class NotPrecedence(
        tgt: Set<Activity>,
        act: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * Same reversal as NotChainPrecedence: NotPrecedence(a, b) delegates to
         * NotSuccession(act={b}, tgt={a}), and tgtC/actC follow their activities.
         */
        override fun getSimplified(): Constraint = NotSuccession(act, tgt, actC, tgtC, corC)

        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }
}
