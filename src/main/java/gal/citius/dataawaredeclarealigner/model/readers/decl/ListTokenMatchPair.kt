/*
 * Pairs the list's first element, a list of token matches, with its second element, a single token
 * match, in a Tuple2.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2

internal object ListTokenMatchPair : (List<*>) -> Tuple2<List<TokenMatch>, TokenMatch> {
    override operator fun invoke(list: List<*>) = Tuple2(list[0] as List<TokenMatch>, list[1] as TokenMatch)
}
