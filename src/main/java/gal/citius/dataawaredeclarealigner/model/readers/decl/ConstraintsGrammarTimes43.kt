/*
 * Returns element 0 cast to TokenMatch; elements after the first are ignored.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes43 : Function1<List<*>, TokenMatch> {
    override fun invoke(p1: List<*>) = p1[0] as TokenMatch
}
