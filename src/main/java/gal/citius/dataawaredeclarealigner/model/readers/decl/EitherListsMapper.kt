/*
 * Casts the first list element to List<List<Either<String, BigInteger>>>; the nested element types
 * are unchecked.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.util.collections.Either

import java.math.BigInteger

internal object EitherListsMapper :
    (List<Any?>) -> List<List<Either<String, BigInteger>>> by { a ->
        a[0] as List<List<Either<String, BigInteger>>>
    }
