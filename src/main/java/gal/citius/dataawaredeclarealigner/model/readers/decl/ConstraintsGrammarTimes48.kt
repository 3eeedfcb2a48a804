/*
 * Casts element 0 to KExpr of any sort; elements after the first are ignored.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

object ConstraintsGrammarTimes48 : Function1<List<*>, KExpr<out KSort>> {
    override fun invoke(p1: List<*>) = p1[0] as KExpr<out KSort>
}
