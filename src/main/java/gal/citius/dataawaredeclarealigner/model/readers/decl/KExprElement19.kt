/*
 * Returns the list's first element cast to a KSMT expression of any sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

@Suppress("UNCHECKED_CAST")
internal object KExprElement19: (List<*>) -> KExpr<*> {
    override operator fun invoke(list: List<*>) = list[0] as KExpr<*>
}
