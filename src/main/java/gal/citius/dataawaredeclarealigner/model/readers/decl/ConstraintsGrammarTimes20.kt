/*
 * Returns the first element of a parsed value list as a token match, and throws if that element
 * has another type.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes20 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as TokenMatch
}
