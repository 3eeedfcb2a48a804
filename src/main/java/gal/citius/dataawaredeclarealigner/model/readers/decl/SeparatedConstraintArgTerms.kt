/*
 * Keeps only the terms of a separated list of constraint arguments, each either a string or a
 * BigInteger, in their parsed order. The separator token triples are dropped.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple3
import gal.citius.dataawaredeclarealigner.util.collections.Either
import java.math.BigInteger

object SeparatedConstraintArgTerms :
    (Separated<Either<String, BigInteger>, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>) -> List<Either<String, BigInteger>> {
    override fun invoke(it: Separated<Either<String, BigInteger>, Tuple3<List<TokenMatch>, TokenMatch, List<TokenMatch>>>): List<Either<String, BigInteger>> =
        it.terms
}
