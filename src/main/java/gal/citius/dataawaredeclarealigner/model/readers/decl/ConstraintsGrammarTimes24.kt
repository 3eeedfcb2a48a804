/*
 * Builds a Tuple2 from the first two list elements, a token match and an expression of any sort,
 * and ignores any further elements.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr

object ConstraintsGrammarTimes24 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        Tuple2(it[0] as TokenMatch,
                it[1] as KExpr<*>)
}
