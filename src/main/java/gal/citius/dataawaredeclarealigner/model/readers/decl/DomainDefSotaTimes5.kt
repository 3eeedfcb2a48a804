/*
 * Pairs the first two list elements into an untyped Tuple2 and ignores any further ones; fewer
 * than two elements throws IndexOutOfBoundsException.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2

data object DomainDefSotaTimes5 : (List<Any?>) -> Tuple2<Any?, Any?> {
    override fun invoke(p1: List<Any?>): Tuple2<Any?, Any?> {
        val (a, b) = p1
        return Tuple2(a, b)
    }
}
