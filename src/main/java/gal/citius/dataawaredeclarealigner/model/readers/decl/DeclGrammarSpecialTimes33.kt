/*
 * Pairs the String first element with the second element. The second is a Pair of a DataDomain
 * over any sort and a Boolean, and both elements are required to be non-null.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.sort.KSort

internal object DeclGrammarSpecialTimes33 : (List<*>) -> Tuple2<String, Pair<DataDomain<out KSort>, Boolean>> {
    override fun invoke(it: List<*>) = Tuple2<String, Pair<DataDomain<out KSort>, Boolean>>(
        it[0] as String,
        it[1] as Pair<DataDomain<out KSort>, Boolean>
    )
}
