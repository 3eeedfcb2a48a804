/*
 * Returns the first element of a parser result list as an arithmetic expression, typed as Any.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort

private object TimesTerm1 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as KExpr<KArithSort>
    }
}
