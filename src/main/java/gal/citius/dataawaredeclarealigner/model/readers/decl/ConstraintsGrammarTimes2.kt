/*
 * Returns the first element of a parsed value list as an arithmetic expression, but at run time
 * only the KExpr type is checked, not the sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort

object ConstraintsGrammarTimes2 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as KExpr<KArithSort>
}
