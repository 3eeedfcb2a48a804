/*
 * Pairs the first two list elements as a DataDomain and an optional Tuple2. A first element that
 * is null or of another type makes the cast throw, while a null second element passes as null.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain

data object DomainDefSotaTimes6 : (List<Any?>) -> Tuple2<DataDomain<*>, Tuple2<*, *>?> {
    override fun invoke(p1: List<Any?>): Tuple2<DataDomain<*>, Tuple2<*, *>?> {
        val (a, b) = p1
        return Tuple2(a as DataDomain<*>, b as Tuple2<*, *>?)
    }
}
