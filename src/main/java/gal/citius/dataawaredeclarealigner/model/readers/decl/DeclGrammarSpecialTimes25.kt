/*
 * Repackages the first two elements of a positional list as a typed pair: an integer-sorted KSMT
 * expression, and an optional pair of a token match with an expression.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple2
import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

internal object DeclGrammarSpecialTimes25 : (List<*>) -> Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>?> {
    override fun invoke(it: List<*>): Tuple2<KExpr<KIntSort>, Tuple2<TokenMatch, KExpr<*>>?> {
        // Generic casts are erased, so only the raw classes are checked here; a null second
        // element stays null.
        return Tuple2(
            it[0] as KExpr<KIntSort>,
            it[1] as Tuple2<TokenMatch, KExpr<*>>?
        )
    }
}
