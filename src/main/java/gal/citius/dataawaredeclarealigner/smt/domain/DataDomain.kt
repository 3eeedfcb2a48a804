package gal.citius.dataawaredeclarealigner.smt.domain

import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.checkReferencesValid
import gal.citius.dataawaredeclarealigner.smt.renameConsts
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort

/**
 * The domain of an attribute: its [sort], the [constraints] its variable must satisfy, an optional
 * [default] value and the [editCost] of changing it (over the variable and its "^" counterpart).
 */
open class DataDomain<S : KSort>(
    val sort: S,
    val constraints: Set<KExpr<KBoolSort>> = emptySet(),
    val default: KExpr<S>? = null,
    val editCost: KExpr<KIntSort> = sort.ctx.mkIntNum(1_000_000_000L),
) : ToHtmlString {
    val ctx: KContext get() = sort.ctx

    open fun copy(
        sort: S = this.sort,
        constraints: Set<KExpr<KBoolSort>> = this.constraints,
        expr: KExpr<S>? = this.default,
        editCost: KExpr<KIntSort> = this.editCost,
    ): DataDomain<S> = DataDomain(sort, constraints, expr, editCost)

    /**
     * Renames the constants of constraints, default and cost; each renamed variable's "^"
     * counterpart (used by the cost) is renamed along with it.
     */
    fun renameConsts(map: Map<String, Pair<VariableRef, KSort>>): DataDomain<S> {
        val withTargets = map + map.entries.mapNotNull { (k, v) ->
            val from = runCatching { VariableRef.fromCanonicalString(k) }.getOrNull()?.takeIf { it.namespace != null } ?: return@mapNotNull null
            from.copy(name = from.name + TARGET_SUFFIX).canonicalString() to (v.first.copy(name = v.first.name + TARGET_SUFFIX) to v.second)
        }.filter { it.first !in map }
        return copy(
            constraints = constraints.mapTo(LinkedHashSet()) { it.renameConsts(map) },
            expr = default?.renameConsts(map),
            editCost = editCost.renameConsts(withTargets),
        )
    }

    /**
     * Constraints and default may mention [self] and [available]; the cost also self's "^"
     * counterpart. Throws IllegalArgumentException otherwise.
     */
    fun checkReferencesValid(self: VariableRef, available: Set<VariableRef>, allowAnyTraceReference: Boolean) {
        val withSelf = available + self
        constraints.forEach { it.checkReferencesValid(withSelf, allowAnyTraceReference) }
        default?.checkReferencesValid(withSelf, allowAnyTraceReference)
        editCost.checkReferencesValid(withSelf + self.copy(name = self.name + TARGET_SUFFIX), allowAnyTraceReference)
    }

    /** The constant of this domain's sort standing for [ref]. */
    fun toExpr(ref: VariableRef): KExpr<S> = ref.toExpr(sort)

    override fun toHtmlString(): String = Gv.escapeHtml(sort.toString()) +
        (if (constraints.isEmpty()) "" else constraints.joinToString(", ", "[", "]") { it.colorizeKExprHtml() })

    override fun equals(other: Any?): Boolean = other is DataDomain<*> && sort == other.sort &&
        constraints == other.constraints && default == other.default && editCost == other.editCost

    override fun hashCode(): Int = listOf(sort, constraints, default, editCost).hashCode()

    override fun toString(): String = "DataDomain(sort=$sort, constraints=$constraints, default=$default, editCost=$editCost)"

    companion object {
        private const val TARGET_SUFFIX = "^"
    }
}
