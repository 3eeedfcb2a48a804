/*
 * Pairs the first element, a token match, with the second, an arithmetic expression, in a Tuple2,
 * so the list needs at least two elements.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort

object ConstraintsGrammarTimes22 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        Tuple2(it[0] as TokenMatch,
                it[1] as KExpr<KArithSort>)
}
