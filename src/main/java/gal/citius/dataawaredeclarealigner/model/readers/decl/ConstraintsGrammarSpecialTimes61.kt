/*
 * Pairs the first two elements of a parse result list into a Tuple2 of expressions. Any further
 * elements are ignored, and fewer than two elements makes the destructuring throw.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr

object ConstraintsGrammarSpecialTimes61 : Function1<List<*>, Tuple2<KExpr<*>, KExpr<*>>> {
    override fun invoke(parsed_: List<*>): Tuple2<KExpr<*>, KExpr<*>> {
        val (left, right) = parsed_
        return Tuple2(left as KExpr<*>, right as KExpr<*>)
    }
}
