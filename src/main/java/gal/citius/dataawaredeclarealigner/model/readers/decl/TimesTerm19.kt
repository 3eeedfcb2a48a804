/*
 * Returns the first list entry as a token match; an empty list throws IndexOutOfBoundsException.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

private object TimesTerm19 : (List<*>) -> Any {
    override fun invoke(it: List<*>): Any {
        @Suppress("UNCHECKED_CAST")
        return it[0] as TokenMatch
    }
}
