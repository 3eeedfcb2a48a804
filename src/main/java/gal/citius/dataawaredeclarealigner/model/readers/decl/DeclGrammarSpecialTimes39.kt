/*
 * Pairs a Pair of CmdExprContextConstraint and an optional Int with a list whose entries are
 * nullable sets of expressions of any sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.model.readers.decl.DeclGrammar.CmdExprContextConstraint
import io.ksmt.expr.KExpr

internal object DeclGrammarSpecialTimes39 : (List<*>) -> Tuple2<Pair<CmdExprContextConstraint, Int?>, List<Set<KExpr<*>>?>> {
    override fun invoke(it: List<*>): Tuple2<Pair<CmdExprContextConstraint, Int?>, List<Set<KExpr<*>>?>> {
        // Null entries inside the list pass through unchanged, but the list itself must not be
        // null.
        return Tuple2(
            it[0] as Pair<CmdExprContextConstraint, Int?>,
            it[1] as List<Set<KExpr<*>>?>
        )
    }
}
