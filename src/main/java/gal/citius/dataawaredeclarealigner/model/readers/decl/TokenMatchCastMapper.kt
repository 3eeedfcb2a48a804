/*
 * Casts the first element of a parsed value list to TokenMatch.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

internal object TokenMatchCastMapper : (List<Any?>) -> TokenMatch by { a ->
    a[0] as TokenMatch
}
