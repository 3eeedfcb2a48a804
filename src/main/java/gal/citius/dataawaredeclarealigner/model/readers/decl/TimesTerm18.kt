/*
 * Returns element zero as KExpr; a non-expression there throws ClassCastException.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

private object TimesTerm18 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<*>
    }
}
