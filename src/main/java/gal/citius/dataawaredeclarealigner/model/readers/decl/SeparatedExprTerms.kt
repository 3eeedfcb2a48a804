/*
 * Keeps only the expression terms of a separated parse result and drops the separator token
 * matches between them.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import io.ksmt.expr.KExpr

private object SeparatedExprTerms : (Separated<KExpr<*>, TokenMatch>) -> List<KExpr<*>> {
    override fun invoke(it: Separated<KExpr<*>, TokenMatch>) =
        it.terms
}
