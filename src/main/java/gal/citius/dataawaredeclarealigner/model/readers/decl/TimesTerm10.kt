/*
 * Picks the list's first entry as an integer-sort expression; the sort itself goes unchecked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

private object TimesTerm10 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<KIntSort>
    }
}
