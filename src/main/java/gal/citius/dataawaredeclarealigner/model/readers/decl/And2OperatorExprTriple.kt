/*
 * Repacks a parser's three-element result list into a typed triple of solver expressions, casting
 * the first three entries in order and ignoring any later ones.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple3
import io.ksmt.expr.KExpr

private object And2OperatorExprTriple : (List<*>) -> Tuple3<KExpr<*>, KExpr<*>, KExpr<*>> {
    override fun invoke(it: List<*>): Tuple3<KExpr<*>, KExpr<*>, KExpr<*>> {
        @Suppress("UNCHECKED_CAST")
        return Tuple3(
            it[0] as KExpr<*>,
            it[1] as KExpr<*>,
            it[2] as KExpr<*>
        )
    }
}
