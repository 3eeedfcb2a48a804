/*
 * Returns the first element of a parse result list as a KExpr; throws if the list is empty or that
 * element is not a KExpr.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import io.ksmt.expr.KExpr

object ConstraintsGrammarSpecialTimes60 : Function1<List<*>, KExpr<*>> {
    override fun invoke(parsed_: List<*>): KExpr<*> {
        return parsed_[0] as KExpr<*>
    }
}
