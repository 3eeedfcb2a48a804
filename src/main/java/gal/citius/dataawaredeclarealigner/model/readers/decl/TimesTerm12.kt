/*
 * Takes entry zero as an integer expression; an empty list throws before any cast.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

private object TimesTerm12 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<KIntSort>
    }
}
