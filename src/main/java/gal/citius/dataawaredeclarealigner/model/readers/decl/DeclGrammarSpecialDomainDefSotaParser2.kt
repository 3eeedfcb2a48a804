/*
 * Returns the first matched element of a sequence, cast to BigInteger.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import java.math.BigInteger

object DeclGrammarSpecialDomainDefSotaParser2 : (List<Any?>) -> BigInteger {
    override fun invoke(it: List<Any?>): BigInteger = it[0] as BigInteger
}
