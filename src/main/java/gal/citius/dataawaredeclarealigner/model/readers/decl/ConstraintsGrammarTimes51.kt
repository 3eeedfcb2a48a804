/*
 * Takes element 0 as a TokenMatch; an empty list throws IndexOutOfBoundsException.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

object ConstraintsGrammarTimes51 : Function1<List<*>, TokenMatch> {
    override fun invoke(p1: List<*>) = p1[0] as TokenMatch
}
