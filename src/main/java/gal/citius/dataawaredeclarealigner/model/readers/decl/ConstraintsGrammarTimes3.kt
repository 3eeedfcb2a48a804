/*
 * Returns the first element as an arithmetic expression, and because of erasure the sort stays
 * unchecked until the value is used.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort

object ConstraintsGrammarTimes3 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as KExpr<KArithSort>
}
