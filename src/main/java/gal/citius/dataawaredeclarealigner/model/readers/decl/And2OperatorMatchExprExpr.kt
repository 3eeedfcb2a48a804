/*
 * Repacks a three-element list into a triple of one token match followed by two arithmetic solver
 * expressions. Generic sorts are erased at runtime, so the casts only check that the last two
 * entries are KExpr, not their sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.utils.Tuple3
import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort

private object And2OperatorMatchExprExpr : (List<*>) -> Tuple3<TokenMatch, KExpr<KArithSort>, KExpr<KArithSort>> {
    override fun invoke(it: List<*>): Tuple3<TokenMatch, KExpr<KArithSort>, KExpr<KArithSort>> {
        @Suppress("UNCHECKED_CAST")
        return Tuple3(
            it[0] as TokenMatch,
            it[1] as KExpr<KArithSort>,
            it[2] as KExpr<KArithSort>
        )
    }
}
