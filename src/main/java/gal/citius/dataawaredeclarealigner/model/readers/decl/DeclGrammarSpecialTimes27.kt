/*
 * Pairs a required token match from the first element with an optional list of token matches from
 * the second.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2

internal object DeclGrammarSpecialTimes27 : (List<*>) -> Tuple2<TokenMatch, List<TokenMatch>?> {
    override fun invoke(it: List<*>) = Tuple2(
        it[0] as TokenMatch,
        it[1] as List<TokenMatch>?
    )
}
