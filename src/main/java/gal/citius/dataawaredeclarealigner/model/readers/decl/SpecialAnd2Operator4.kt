/*
 * Gathers three parse results into a Tuple3 whose outer slots are nullable token lists and whose
 * middle slot must be a TokenMatch. A null or non-token middle value makes the cast throw.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple3

data object SpecialAnd2Operator4 : (List<Any?>) -> Tuple3<List<TokenMatch>?, TokenMatch, List<TokenMatch>?> {
    override fun invoke(p1: List<Any?>): Tuple3<List<TokenMatch>?, TokenMatch, List<TokenMatch>?> {
        val (a, b, c) = p1
        return Tuple3(a as List<TokenMatch>?, b as TokenMatch, c as List<TokenMatch>?)
    }
}
