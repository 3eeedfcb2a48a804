/*
 * Returns the list's first element cast to a better-parse token match.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

internal object TokenMatchElement23: (List<*>) -> TokenMatch {
    override operator fun invoke(list: List<*>) = list[0] as TokenMatch
}
