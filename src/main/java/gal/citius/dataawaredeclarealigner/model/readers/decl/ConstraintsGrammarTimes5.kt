/*
 * Casts element 0 to KExpr; the KIntSort argument goes unchecked because of erasure.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

object ConstraintsGrammarTimes5 : Function1<List<*>, KExpr<KIntSort>> {
    override fun invoke(p1: List<*>) = p1[0] as KExpr<KIntSort>
}
