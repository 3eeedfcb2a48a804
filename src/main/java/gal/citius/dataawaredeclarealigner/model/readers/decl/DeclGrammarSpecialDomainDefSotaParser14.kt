package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KRealSort
import io.ksmt.sort.KSort
import java.math.BigDecimal
import java.math.BigInteger

class DeclGrammarSpecialDomainDefSotaParser14(
    private val receiver: DeclGrammar,
    private val sort: KArithSort,
    private val declGrammar: DeclGrammar,
) : (Tuple2<DataDomain<KRealSort>, Tuple2<Any, Any>?>) -> DataDomain<KSort> {
    override fun invoke(it: Tuple2<DataDomain<KRealSort>, Tuple2<Any, Any>?>): DataDomain<KSort> {
        // Fails with a NullPointerException when lastAggregator has no pAttrName, because the
        // bounded variable is named after that attribute.
        val varExpr = receiver.domainDefSotaVar(receiver.lastAggregator.pAttrName!!).toExpr(sort) as KExpr<KArithSort>
        // Optional [lower, upper] bounds; integer limits are widened to decimals
        val constraints = it.t2?.let { limits ->
            setOf(
                receiver.ctx.mkArithGe(varExpr, EventAttribute.Real(
                    (limits.t1.let { preDataGetter ->
                        if (preDataGetter is BigInteger) {
                            // An integer bound such as 5 becomes the BigDecimal 5, so
                            // EventAttribute.Real always receives a decimal.
                            preDataGetter.toBigDecimal()
                        } else {
                            // Any other bound type stops parsing with an error. Bounds are then
                            // normalised: 2.50 becomes 2.5 and 100 becomes 1E+2.
                            preDataGetter as? BigDecimal ?: error("...")
                        }
                    }).stripTrailingZeros()
                ).toSmtValue(declGrammar.ctx) as KExpr<KArithSort>),
                receiver.ctx.mkArithLe(varExpr, EventAttribute.Real(
                    (limits.t2.let { preDataGetter ->
                        if (preDataGetter is BigInteger) {
                            preDataGetter.toBigDecimal()
                        } else {
                            preDataGetter as? BigDecimal ?: error("...")
                        }
                    }).stripTrailingZeros()
                ).toSmtValue(declGrammar.ctx) as KExpr<KArithSort>)
            )
        } ?: setOf()
        // Both bounds are inclusive, and they replace any constraints already on the parsed
        // domain.
        return it.t1.copy(constraints = constraints) as DataDomain<KSort>
    }
}
