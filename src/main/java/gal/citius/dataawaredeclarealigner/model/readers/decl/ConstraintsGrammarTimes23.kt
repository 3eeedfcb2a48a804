/*
 * Returns the first element as a token match, and a null element fails the non-null cast.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes23 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as TokenMatch
}
