/*
 * Returns the first list element, cast to a list of Either string-or-BigInteger values, and
 * ignores any later elements.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.util.collections.Either
import java.math.BigInteger

internal object DeclGrammarSpecialTimes3 : (List<*>) -> List<*> {
    override fun invoke(it: List<*>) = it[0] as List<Either<String, BigInteger>>
}
