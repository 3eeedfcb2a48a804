/*
 * Models the data domain of one event attribute; its first constraint, the trace constraint,
 * equates a declared variable's expression with the attribute's SMT value, and
 * domainWithoutTraceConstraint gives a plain DataDomain without it.
 */
package gal.citius.dataawaredeclarealigner.smt.domain

import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort

/**
 * The sort and the default edit cost both read the first constraint's context, so constraints must
 * not be empty.
 */
open class DataDomainSingle<N: Comparable<N>, S: KSort> private constructor(
    override val attr: EventAttribute<N, S>,
    constraints: Set<KExpr<KBoolSort>>,
    expr: KExpr<S>? = null,
    editCost: KExpr<KIntSort> = constraints.first().ctx.mkIntNum(1_000_000_000L),
):
    DataDomain<S>(attr.sort(constraints.first().ctx), constraints, expr, editCost),
    AsEventAttribute<N, S> {

    @Suppress("UNCHECKED_CAST")
    constructor(attr: EventAttribute<N, S>, varRef: VariableRef, ctx: KContext):
            this(attr,
                // the variable's expression is cast to the attribute's sort so both sides of the equality match
                setOf(ctx.mkEq(varRef.toExpr(attr.sort(ctx)) as KExpr<S>, attr.toSmtValue(ctx)))
            )

    /**
     * drop(1) removes the trace constraint, which copy keeps first in iteration order.
     */
    val domainWithoutTraceConstraint: DataDomain<S>
        get() = DataDomain(attr.sort(ctx), constraints.drop(1).toSet(), default, editCost)

    public override fun copy(
        sort: S,
        constraints: Set<KExpr<KBoolSort>>,
        expr: KExpr<S>?,
        editCost: KExpr<KIntSort>
    ): DataDomainSingle<N, S> {
        require(constraints.isNotEmpty()) { "At least one constraint is required for a trace domain" }
        // Keeping the trace constraint first lets domainWithoutTraceConstraint drop the right one.
        require(constraints.first() == this.constraints.first()) { "The first constraint must be the trace constraint" }
        return DataDomainSingle(attr, constraints, expr, editCost)
    }

    override fun toHtmlString(): String = attr.toHtmlString()
}
