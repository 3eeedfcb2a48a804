/*
 * Returns the list's first element as a list of Either values, each holding a String or a
 * BigInteger; contents are not checked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.util.collections.Either
import java.math.BigInteger

@Suppress("UNCHECKED_CAST")
internal object EitherListElement: (List<*>) -> List<Either<String, BigInteger>> {
    override operator fun invoke(list: List<*>) = list[0] as List<Either<String, BigInteger>>
}
