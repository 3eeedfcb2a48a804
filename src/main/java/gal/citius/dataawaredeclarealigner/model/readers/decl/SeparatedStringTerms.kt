package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch

/**
 * Keeps only the string terms and discards the separator token lists.
 */
private object SeparatedStringTerms : (Separated<String, List<TokenMatch>>) -> List<String> {
    override fun invoke(it: Separated<String, List<TokenMatch>>): List<String> {
        return it.terms
    }
}
