/*
 * Pairs element 0, cast to KExpr, with element 1, cast to a List of KExpr, in a Tuple2; a list
 * shorter than two elements throws.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

object ConstraintsGrammarTimes49 : Function1<List<*>, Tuple2<KExpr<out KSort>, List<KExpr<out KSort>>>> {
    override fun invoke(p1: List<*>): Tuple2<KExpr<out KSort>, List<KExpr<out KSort>>> {
        val first = p1[0]
        val second = p1[1]
        // Only the KExpr and List classes are checked here; sort and element types are erased.
        return Tuple2(first as KExpr<out KSort>, second as List<KExpr<out KSort>>)
    }
}
