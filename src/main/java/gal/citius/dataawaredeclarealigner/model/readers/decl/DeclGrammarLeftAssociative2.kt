/*
 * Left fold of separated terms, so `a op b op c` becomes `(a op b) op c` through transform.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.Separated

class DeclGrammarLeftAssociative2(
    private val transform: (Any?, Any?, Any?) -> Any?
) : (Separated<Any?, Any?>) -> Any? {
    override fun invoke(it: Separated<Any?, Any?>): Any? = it.reduce(transform)
}
