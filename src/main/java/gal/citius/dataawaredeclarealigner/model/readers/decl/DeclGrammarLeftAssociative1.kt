/*
 * Folds a separated parse result left to right, where transform combines the running value, each
 * separator and the next term.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated

class DeclGrammarLeftAssociative1(
    private val transform: (Any?, Any?, Any?) -> Any?
) : (Separated<Any?, Any?>) -> Any? {
    override fun invoke(it: Separated<Any?, Any?>): Any? = it.reduce(transform)
}
