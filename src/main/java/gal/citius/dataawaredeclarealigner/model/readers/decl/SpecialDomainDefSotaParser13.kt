/*
 * Pairs the first two elements as a real-sorted DataDomain and an optional Tuple2. The KRealSort
 * type argument is not checked at runtime, so any DataDomain passes the cast.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.sort.KRealSort

data object SpecialDomainDefSotaParser13 : (List<Any?>) -> Tuple2<DataDomain<KRealSort>, Tuple2<*, *>?> {
    override fun invoke(p1: List<Any?>): Tuple2<DataDomain<KRealSort>, Tuple2<*, *>?> {
        val (a, b) = p1
        return Tuple2(a as DataDomain<KRealSort>, b as Tuple2<*, *>?)
    }
}
