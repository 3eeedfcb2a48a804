/*
 * Builds a typed pair from the first two list elements. The first is a set of Boolean-sorted
 * expressions. The second is an optional nested pair: an integer expression with a
 * token-and-expression pair.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort

internal object DeclGrammarSpecialTimes26 : (List<*>) -> Tuple2<Set<KExpr<KBoolSort>>, Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>>?> {
    override fun invoke(it: List<*>): Tuple2<Set<KExpr<KBoolSort>>, Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>>?> {
        // A null second element is kept as null, but a null first element makes the cast throw.
        return Tuple2(
            it[0] as Set<KExpr<KBoolSort>>,
            it[1] as Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>>?
        )
    }
}
