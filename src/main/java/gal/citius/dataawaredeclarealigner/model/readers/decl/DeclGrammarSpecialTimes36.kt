/*
 * Pairs the String first element with the second element, a list of integer-sorted expressions.
 * The element types inside that list are not checked at runtime.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

internal object DeclGrammarSpecialTimes36 : (List<*>) -> Tuple2<String, List<KExpr<KIntSort>>> {
    override fun invoke(it: List<*>): Tuple2<String, List<KExpr<KIntSort>>> {
        return Tuple2(
            it[0] as String,
            it[1] as List<KExpr<KIntSort>>
        )
    }
}
