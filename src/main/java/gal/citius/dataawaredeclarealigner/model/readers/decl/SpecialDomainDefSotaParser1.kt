/*
 * Returns the first list element typed as BigInteger and throws if it is null or of another type.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import java.math.BigInteger

data object SpecialDomainDefSotaParser1 : (List<Any?>) -> BigInteger {
    override fun invoke(it: List<Any?>): BigInteger {
        val (n) = it
        n as BigInteger
        return n
    }
}
