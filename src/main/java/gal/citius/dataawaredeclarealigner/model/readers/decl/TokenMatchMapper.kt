/*
 * Casts the first list element to TokenMatch, ignoring all further elements.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch

internal object TokenMatchMapper : (List<Any?>) -> TokenMatch by { a ->
    a[0] as TokenMatch
}
