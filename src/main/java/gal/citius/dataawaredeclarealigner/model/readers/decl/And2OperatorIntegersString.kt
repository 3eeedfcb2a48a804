/*
 * Turns a three-element list into a triple of two nullable big integers and a string; only the
 * first two positions may hold null.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple3
import java.math.BigInteger

private object And2OperatorIntegersString : (List<*>) -> Tuple3<BigInteger?, BigInteger?, String> {
    override fun invoke(it: List<*>): Tuple3<BigInteger?, BigInteger?, String> {
        return Tuple3(it[0] as BigInteger?, it[1] as BigInteger?, it[2] as String)
    }
}
