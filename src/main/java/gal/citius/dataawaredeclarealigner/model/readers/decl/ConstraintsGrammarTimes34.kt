/*
 * Casts the list's first element to a token match and returns it unchanged.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes34 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as TokenMatch
}
