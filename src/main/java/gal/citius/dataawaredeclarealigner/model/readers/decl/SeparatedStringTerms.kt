/*
 * Keeps only the string terms of a separated parse result. Each separator, which is a triple of
 * token-match lists around one token, is discarded.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple3

@Suppress("UNCHECKED_CAST")
internal object SeparatedStringTerms : (Separated<String, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>) -> List<String> {
    override operator fun invoke(it: Separated<String, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>) = it.terms
}
