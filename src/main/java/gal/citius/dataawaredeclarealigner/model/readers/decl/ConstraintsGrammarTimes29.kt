/*
 * Returns the first element as a KExpr, and an element that is not an expression throws
 * ClassCastException.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

object ConstraintsGrammarTimes29 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as KExpr<*>
}
