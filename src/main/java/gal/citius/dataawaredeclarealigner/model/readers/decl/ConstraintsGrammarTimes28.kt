/*
 * Casts the first element to an expression without fixing its sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

object ConstraintsGrammarTimes28 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as KExpr<*>
}
