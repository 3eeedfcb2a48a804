/*
 * Returns the first list element as an expression of any sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

object ConstraintsGrammarTimes27 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as KExpr<*>
}
