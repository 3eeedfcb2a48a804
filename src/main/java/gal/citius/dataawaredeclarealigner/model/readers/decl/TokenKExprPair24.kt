/*
 * Builds a Tuple2 from the list's first element, taken as a token match, and its second element,
 * taken as a KSMT expression of any sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr

@Suppress("UNCHECKED_CAST")
internal object TokenKExprPair24 : (List<*>) -> Tuple2<TokenMatch, KExpr<*>> {
    override operator fun invoke(list: List<*>) = Tuple2(list[0] as TokenMatch, list[1] as KExpr<*>)
}
