/*
 * Orders its pair the other way round from DeclGrammarSpecialTimes27: an optional list of token
 * matches first, then a required token match.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2

internal object DeclGrammarSpecialTimes29 : (List<*>) -> Tuple2<List<TokenMatch>?, TokenMatch> {
    override fun invoke(it: List<*>) = Tuple2(
        it[0] as List<TokenMatch>?,
        it[1] as TokenMatch
    )
}
