/*
 * Reduces a separated list of labels to just its string terms in order, discarding the separator
 * token matches between them.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple3

object SeparatedLabelTerms : (Separated<String, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>) -> List<String> {
    override fun invoke(it: Separated<String, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>): List<String> = it.terms
}
