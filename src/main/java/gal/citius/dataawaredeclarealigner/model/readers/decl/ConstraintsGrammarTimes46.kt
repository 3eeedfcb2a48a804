/*
 * Returns element 0 as a List of KExpr; only the List class is checked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

object ConstraintsGrammarTimes46 : Function1<List<*>, List<KExpr<out KSort>>> {
    override fun invoke(p1: List<*>) = p1[0] as List<KExpr<out KSort>>
}
