/*
 * Extracts the leading BigInteger from a parsed sequence and ignores the rest.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import java.math.BigInteger

object DeclGrammarSpecialDomainDefSotaParser4 : (List<Any?>) -> BigInteger {
    override fun invoke(it: List<Any?>): BigInteger = it[0] as BigInteger
}
