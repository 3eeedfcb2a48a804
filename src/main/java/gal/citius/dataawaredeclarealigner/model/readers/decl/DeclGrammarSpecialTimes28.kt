/*
 * Wraps the first two list elements as a pair of a KSMT sort and an optional nested tuple. That
 * tuple holds a Boolean expression set, an integer expression and a token-and-expression pair.
 * Only the outer classes are checked at runtime.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort

internal object DeclGrammarSpecialTimes28 : (List<*>) -> Tuple2<KSort, Tuple2<Set<KExpr<KBoolSort>>, Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>>>?> {
    override fun invoke(it: List<*>): Tuple2<KSort, Tuple2<Set<KExpr<KBoolSort>>, Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>>>?> {
        // A list with fewer than two elements fails on indexing before any cast is tried.
        return Tuple2(
            it[0] as KSort,
            it[1] as Tuple2<Set<KExpr<KBoolSort>>, Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>>>?
        )
    }
}
