/*
 * Builds a real-valued data domain whose constraints keep the last aggregator's attribute variable
 * within optional inclusive limits. Each limit may arrive as a BigInteger or a BigDecimal. Both
 * kinds are brought to BigDecimal, wrapped as EventAttribute.Real and turned into SMT values with
 * grammar.ctx, so integer and decimal limits follow one path.
 */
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

class RealDomainBounds(
    private val grammar: DeclGrammar,
    private val sort: KArithSort,
) : (Tuple2<DataDomain<KRealSort>, Tuple2<Any, Any>?>) -> DataDomain<KSort> {
    override fun invoke(it: Tuple2<DataDomain<KRealSort>, Tuple2<Any, Any>?>): DataDomain<KSort> {
        // This needs lastAggregator.pAttrName to be non-null, or the !! throws before any limit is
        // read.
        val varExpr = grammar.domainDefSotaVar(grammar.lastAggregator.pAttrName!!).toExpr(sort)
        // Optional [lower, upper] bounds; integer limits are widened to decimals
        val constraints = it.t2?.let { limits ->
            setOf(
                grammar.ctx.mkArithGe(varExpr, EventAttribute.Real(
                    (limits.t1.let { bound ->
                        if (bound is BigInteger) {
                            // An integer limit such as 5 becomes the decimal 5. stripTrailingZeros
                            // then normalises the scale, so 2.50 becomes 2.5 before conversion.
                            bound.toBigDecimal()
                        } else {
                            // Any limit that is neither a BigInteger nor a BigDecimal stops
                            // parsing with an error.
                            bound as? BigDecimal ?: error("...")
                        }
                    }).stripTrailingZeros()
                ).toSmtValue(grammar.ctx) as KExpr<KArithSort>),
                grammar.ctx.mkArithLe(varExpr, EventAttribute.Real(
                    (limits.t2.let { bound ->
                        if (bound is BigInteger) {
                            // The upper limit goes through the same widening as the lower one and
                            // becomes the <= side of the range.
                            bound.toBigDecimal()
                        } else {
                            bound as? BigDecimal ?: error("...")
                        }
                    }).stripTrailingZeros()
                ).toSmtValue(grammar.ctx) as KExpr<KArithSort>)
            )
        } ?: setOf()
        // With null limits the constraint set is empty. The domain is copied with its constraints
        // replaced and its other fields kept.
        return it.t1.copy(constraints = constraints) as DataDomain<KSort>
    }
}
