/*
 * Returns the aggregator commands of a separated list in order, dropping the separator tokens
 * between them.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch

object SeparatedLineTerms : (Separated<DeclGrammar.AggregatorCmd, TokenMatch>) -> List<DeclGrammar.AggregatorCmd> {
    override fun invoke(it: Separated<DeclGrammar.AggregatorCmd, TokenMatch>): List<DeclGrammar.AggregatorCmd> = it.terms
}
