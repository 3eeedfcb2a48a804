/*
 * Picks the first element and checks only that it is a KExpr.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

private object TimesTerm15 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<*>
    }
}
