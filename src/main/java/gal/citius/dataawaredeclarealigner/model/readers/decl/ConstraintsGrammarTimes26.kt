/*
 * Pairs the first two elements as nullable BigIntegers in a Tuple2, so either side may be null.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import java.math.BigInteger

object ConstraintsGrammarTimes26 : (List<*>) -> Any? {
    override operator fun invoke(it: List<*>) =
        Tuple2(it[0] as BigInteger?,
                it[1] as BigInteger?)
}
