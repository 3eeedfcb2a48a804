/*
 * Returns the list's first element as an integer-sorted KSMT expression; the sort is not checked
 * at runtime.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

@Suppress("UNCHECKED_CAST")
internal object KIntExprElement22 : (List<*>) -> KExpr<KIntSort> {
    override operator fun invoke(list: List<*>) = list[0] as KExpr<KIntSort>
}
