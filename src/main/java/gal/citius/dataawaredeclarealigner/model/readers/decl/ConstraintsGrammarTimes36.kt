/*
 * Takes a parsed value list and returns its first element, which must be a non-null token match.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes36 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as TokenMatch
}
