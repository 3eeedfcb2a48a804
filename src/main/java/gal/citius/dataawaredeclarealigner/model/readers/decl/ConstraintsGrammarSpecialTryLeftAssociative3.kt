/*
 * Folds operator-separated expressions from left to right with the given transform and wraps the
 * single result in MParsed. For example, the terms a, b, c with two operators become
 * transform(transform(a, op1, b), op2, c).
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.parser.ParseResult
import io.ksmt.expr.KExpr

class ConstraintsGrammarSpecialTryLeftAssociative3(private val transform: (KExpr<*>, TokenMatch, KExpr<*>) -> KExpr<*>) : Function1<Separated<KExpr<*>, TokenMatch>, ParseResult<KExpr<*>>> {
    override fun invoke(it: Separated<KExpr<*>, TokenMatch>): ParseResult<KExpr<*>> = MParsed(it.reduce(transform))
}
