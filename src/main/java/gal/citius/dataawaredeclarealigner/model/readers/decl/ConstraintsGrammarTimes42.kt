/*
 * Takes element 0 as a KExpr of any sort; only the KExpr class is checked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

object ConstraintsGrammarTimes42 : Function1<List<*>, KExpr<out KSort>> {
    override fun invoke(p1: List<*>) = p1[0] as KExpr<out KSort>
}
