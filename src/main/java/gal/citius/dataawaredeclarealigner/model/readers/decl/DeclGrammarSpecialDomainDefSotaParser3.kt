/*
 * Takes the first element of a parsed sequence as a BigInteger value.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import java.math.BigInteger

object DeclGrammarSpecialDomainDefSotaParser3 : (List<Any?>) -> BigInteger {
    override fun invoke(it: List<Any?>): BigInteger = it[0] as BigInteger
}
