/*
 * Builds a Tuple2 from the first element as a list of token matches and the second as a single
 * TokenMatch; further elements are ignored.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2

internal object TokenListTokenPairMapper :
    (List<Any?>) -> Tuple2<List<TokenMatch>, TokenMatch> by { a ->
        Tuple2(a[0] as List<TokenMatch>, a[1] as TokenMatch)
    }
