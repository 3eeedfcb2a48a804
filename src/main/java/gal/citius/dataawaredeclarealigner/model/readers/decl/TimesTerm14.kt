/*
 * Yields entry zero as an expression of unspecified sort, ignoring the rest.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

private object TimesTerm14 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<*>
    }
}
