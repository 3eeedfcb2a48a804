/*
 * Turns a parsed integer domain and its optional bounds into a domain constrained on the attribute
 * variable of the grammar's last aggregator. The bounds become inclusive SMT comparisons built
 * through the grammar contexts.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort
import java.math.BigInteger

class DeclGrammarSpecialDomainDefSotaParser7(
    private val receiver: DeclGrammar,
    private val sort: KArithSort,
    private val declGrammar: DeclGrammar,
) : (Tuple2<DataDomain<KIntSort>, Tuple2<BigInteger, BigInteger>?>) -> DataDomain<KSort> {
    override fun invoke(it: Tuple2<DataDomain<KIntSort>, Tuple2<BigInteger, BigInteger>?>): DataDomain<KSort> {
        // lastAggregator.pAttrName must already be set, or the !! throws. The variable is built in
        // the given arithmetic sort so that it can be compared with the integer literals below.
        val varExpr = receiver.domainDefSotaVar(receiver.lastAggregator.pAttrName!!).toExpr(sort) as KExpr<KArithSort>
        // Optional [lower, upper] bounds; no bounds means no constraints
        val constraints = it.t2.let {
            if (it != null) {
                setOf(
                    receiver.ctx.mkArithGe(varExpr, declGrammar.ctx.mkIntNum(it.t1) as KExpr<KArithSort>),
                    receiver.ctx.mkArithLe(varExpr, declGrammar.ctx.mkIntNum(it.t2) as KExpr<KArithSort>)
                )
            } else setOf()
        }
        // copy keeps the domain's other fields and swaps in the new constraints. For example,
        // bounds (0, 10) give {x >= 0, x <= 10}, and no bounds give an empty set.
        return it.t1.copy(constraints = constraints) as DataDomain<KSort>
    }
}
