/*
 * Returns the list's first element as a set of boolean KSMT expressions; the set's contents are
 * not checked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

@Suppress("UNCHECKED_CAST")
internal object BoolSetElement21: (List<*>) -> Set<KExpr<KBoolSort>> {
    override operator fun invoke(list: List<*>) = list[0] as Set<KExpr<KBoolSort>>
}
