/*
 * Returns the first element as a BigInteger, and a null element passes through as null.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import java.math.BigInteger

object ConstraintsGrammarTimes25 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        it[0] as BigInteger?
}
