/*
 * Packs an integer data domain together with its optional BigInteger bounds pair, which is the
 * input DeclGrammarSpecialDomainDefSotaParser7 takes. A null second element passes through as
 * null, meaning the domain has no bounds.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.sort.KIntSort
import java.math.BigInteger

object DeclGrammarSpecialDomainDefSotaParser6 :
    (List<Any?>) -> Tuple2<DataDomain<KIntSort>, Tuple2<BigInteger, BigInteger>?> {
    override fun invoke(it: List<Any?>): Tuple2<DataDomain<KIntSort>, Tuple2<BigInteger, BigInteger>?> =
        Tuple2(
            it[0] as DataDomain<KIntSort>,
            it[1] as Tuple2<BigInteger, BigInteger>?
        )
}
