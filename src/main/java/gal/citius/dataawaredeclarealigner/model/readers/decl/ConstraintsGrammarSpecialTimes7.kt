/*
 * Returns the first parsed element as an integer-sorted KExpr. The sort type argument is erased,
 * so at runtime the cast checks only that the element is a KExpr.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

object ConstraintsGrammarSpecialTimes7 : Function1<List<*>, KExpr<KIntSort>> {
    override fun invoke(parsed_: List<*>): KExpr<KIntSort> {
        return parsed_[0] as KExpr<KIntSort>
    }
}
