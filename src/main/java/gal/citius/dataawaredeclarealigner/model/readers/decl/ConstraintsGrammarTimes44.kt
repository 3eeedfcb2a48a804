/*
 * Casts the first list element to TokenMatch; an empty list throws.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes44 : Function1<List<*>, TokenMatch> {
    override fun invoke(p1: List<*>) = p1[0] as TokenMatch
}
