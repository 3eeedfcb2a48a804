/*
 * Casts element 0 to a List; its element type is erased, so it goes unchecked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

object ConstraintsGrammarTimes45 : Function1<List<*>, List<KExpr<out KSort>>> {
    override fun invoke(p1: List<*>) = p1[0] as List<KExpr<out KSort>>
}
