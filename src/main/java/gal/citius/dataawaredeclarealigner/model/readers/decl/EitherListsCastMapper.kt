/*
 * Casts the first list element to lists of lists of Either<String, BigInteger>; the generic
 * element types are not checked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.util.collections.Either

import java.math.BigInteger

internal object EitherListsCastMapper :
    (List<Any?>) -> List<List<Either<String, BigInteger>>> by { a ->
        a[0] as List<List<Either<String, BigInteger>>>
    }
