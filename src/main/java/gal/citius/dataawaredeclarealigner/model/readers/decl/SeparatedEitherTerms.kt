/*
 * Turns a better-parse Separated result into just its terms and drops the separator tuples matched
 * between them. Each term is a list of Either values that hold a String or a BigInteger.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple3
import gal.citius.dataawaredeclarealigner.util.collections.Either
import java.math.BigInteger

@Suppress("UNCHECKED_CAST")
internal object SeparatedEitherTerms : (Separated<List<Either<String, BigInteger>>, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>) -> List<List<Either<String, BigInteger>>> {
    override operator fun invoke(it: Separated<List<Either<String, BigInteger>>, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>) = it.terms
}
