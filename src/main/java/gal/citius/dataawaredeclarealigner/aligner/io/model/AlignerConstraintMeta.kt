/*
 * Turns a declarative Constraint into target-range descriptors. Each descriptor holds a window
 * kind, an optional direction and the accepted number of target matches. fromMulti matches on the
 * constraint type. A basic template yields one pair of constraint and descriptor. A composite
 * template is rewritten into simpler templates, each is handled recursively, and the resulting
 * sets are joined. AlignerConstraint then holds such a descriptor next to its constraint and
 * aligner.
 */
package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.model.Constraint

/**
 * tgtKind picks the window in which targets are counted, and tgtCount holds the accepted counts.
 * tgtDir is FORWARDS for response-like templates and BACKWARDS for precedence-like ones. fromMulti
 * leaves tgtDir null for UNBOUNDED, INIT and END.
 */
data class AlignerConstraintMeta(
    override val tgtKind: RangeKind,
    override val tgtDir: RangeDir?,
    override val tgtCount: IntRange,
): IAlignerConstraintMeta {
    /**
     * fromMulti uses UNBOUNDED for the counting templates and for (Not)RespondedExistence; it
     * builds INIT and END only with a count of exactly 1..1.
     */
    enum class RangeKind {
        UNBOUNDED, RESPONSE, ALTERNATE, CHAIN, INIT, END
    }

    /**
     * Only NotPrecedence and NotChainPrecedence among the negated templates get BACKWARDS;
     * NotSuccession and NotChainSuccession are mapped FORWARDS.
     */
    enum class RangeDir {
        FORWARDS, BACKWARDS
    }

    companion object {
        /**
         * Splits a constraint into the target-range checks it needs, each paired with the
         * constraint it checks; composite constraints recurse into their parts and union the
         * results. The part keeps the activities of its half: CoExistence yields both
         * RespondedExistence directions, and Succession a Response and a Precedence.
         */
        fun fromMulti(c: Constraint): Set<Pair<Constraint, AlignerConstraintMeta>> {
            // Positive relation templates accept 1..Int.MAX_VALUE, the maximum acting as no upper
            // bound, and negated ones accept exactly 0..0. For counting templates: Existence with
            // n = 2 gives 2..Int.MAX_VALUE, and Absence with n = 3 gives 0 until 3, that is 0..2.
            // There n must be non-null, or `!!` throws. Any other type ends in error(), which
            // throws IllegalStateException.
            val ret = when (c) {
                is Constraint.Existence,
                is Constraint.Participation ->
                    AlignerConstraintMeta(RangeKind.UNBOUNDED, null, IntRange(c.n!!, Int.MAX_VALUE))
                is Constraint.Absence,
                is Constraint.AtMostOne ->
                    AlignerConstraintMeta(RangeKind.UNBOUNDED, null, 0 until c.n!!)
                is Constraint.Exactly ->
                    AlignerConstraintMeta(RangeKind.UNBOUNDED, null, IntRange(c.n, c.n))
                is Constraint.Init -> AlignerConstraintMeta(RangeKind.INIT, null, IntRange(1, 1))
                is Constraint.End -> AlignerConstraintMeta(RangeKind.END, null, IntRange(1, 1))

                is Constraint.Choice -> return fromMulti(Constraint.Existence(1, c.tgt, c.tgtC))
                is Constraint.ExclusiveChoice ->
                    return fromMulti(
                        Constraint.Choice(c.act, c.tgt, c.actC, c.tgtC)
                    ) + fromMulti(
                        Constraint.NotCoExistence(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    )

                is Constraint.RespondedExistence ->
                    AlignerConstraintMeta(RangeKind.UNBOUNDED, null, IntRange(1, Int.MAX_VALUE))
                is Constraint.NotRespondedExistence ->
                    AlignerConstraintMeta(RangeKind.UNBOUNDED, null, IntRange(0, 0))

                is Constraint.Response, is Constraint.Precedence ->
                    AlignerConstraintMeta(RangeKind.RESPONSE, if (c is Constraint.Response) RangeDir.FORWARDS else RangeDir.BACKWARDS, IntRange(1, Int.MAX_VALUE))
                is Constraint.NotSuccession, is Constraint.NotResponse, is Constraint.NotPrecedence ->
                    AlignerConstraintMeta(RangeKind.RESPONSE, if (c is Constraint.NotPrecedence) RangeDir.BACKWARDS else RangeDir.FORWARDS, IntRange(0, 0))

                is Constraint.AlternateResponse, is Constraint.AlternatePrecedence ->
                    AlignerConstraintMeta(RangeKind.ALTERNATE, if (c is Constraint.AlternateResponse) RangeDir.FORWARDS else RangeDir.BACKWARDS, IntRange(1, Int.MAX_VALUE))

                is Constraint.ChainResponse, is Constraint.ChainPrecedence ->
                    AlignerConstraintMeta(RangeKind.CHAIN, if (c is Constraint.ChainResponse) RangeDir.FORWARDS else RangeDir.BACKWARDS, IntRange(1, Int.MAX_VALUE))
                is Constraint.NotChainSuccession, is Constraint.NotChainResponse, is Constraint.NotChainPrecedence ->
                    AlignerConstraintMeta(RangeKind.CHAIN, if (c is Constraint.NotChainPrecedence) RangeDir.BACKWARDS else RangeDir.FORWARDS, IntRange(0, 0))

                is Constraint.CoExistence ->
                    return fromMulti(
                        Constraint.RespondedExistence(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    ) + fromMulti(
                        Constraint.RespondedExistence(c.tgt, c.act, c.tgtC, c.actC, c.corC)
                    )
                is Constraint.Succession ->
                    return fromMulti(
                        Constraint.Response(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    ) + fromMulti(
                        Constraint.Precedence(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    )
                is Constraint.AlternateSuccession ->
                    return fromMulti(
                        Constraint.AlternateResponse(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    ) + fromMulti(
                        Constraint.AlternatePrecedence(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    )
                is Constraint.ChainSuccession ->
                    return fromMulti(
                        Constraint.ChainResponse(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    ) + fromMulti(
                        Constraint.ChainPrecedence(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    )
                is Constraint.NotCoExistence ->
                    return fromMulti(
                        Constraint.NotRespondedExistence(c.act, c.tgt, c.actC, c.tgtC, c.corC)
                    ) + fromMulti(
                        Constraint.NotRespondedExistence(c.tgt, c.act, c.tgtC, c.actC, c.corC)
                    )
                else -> error("Unsupported constraint type: $c")
            }
            // Only non-composite branches reach this line, and they return a single pair.
            // ExclusiveChoice, for example, returns a union of three pairs: the Existence(1) pair
            // from its Choice, and one NotRespondedExistence pair for each direction from its
            // NotCoExistence.
            return setOf(c to ret)
        }
    }
}
