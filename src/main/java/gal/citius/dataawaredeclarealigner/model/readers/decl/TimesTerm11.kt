/*
 * Yields the first list element as an integer-sort expression and ignores every later element.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

private object TimesTerm11 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<KIntSort>
    }
}
