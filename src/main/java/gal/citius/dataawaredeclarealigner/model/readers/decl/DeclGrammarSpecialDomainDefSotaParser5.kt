/*
 * Pairs the first two parsed elements as BigIntegers, giving the bounds tuple that
 * DeclGrammarSpecialDomainDefSotaParser7 reads.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import java.math.BigInteger

object DeclGrammarSpecialDomainDefSotaParser5 : (List<Any?>) -> Tuple2<BigInteger, BigInteger> {
    override fun invoke(it: List<Any?>): Tuple2<BigInteger, BigInteger> = Tuple2(it[0] as BigInteger, it[1] as BigInteger)
}
