/*
 * Takes a parsed value list and returns its first element cast to a token match.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes30 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as TokenMatch
}
