/*
 * Combines a metadata-and-optional-Int pair with a list of lists of Either string-or-BigInteger
 * values. The pair has the same shape as DeclGrammarSpecialTimes37 returns, and each inner list
 * has the same shape as DeclGrammarSpecialTimes3 returns.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Constraint.Companion.ConstraintConstructorMetadata
import gal.citius.dataawaredeclarealigner.util.collections.Either
import java.math.BigInteger

internal object DeclGrammarSpecialTimes38 : (List<*>) -> Tuple2<Pair<ConstraintConstructorMetadata<Constraint>, Int?>, List<List<Either<String, BigInteger>>>> {
    override fun invoke(it: List<*>): Tuple2<Pair<ConstraintConstructorMetadata<Constraint>, Int?>, List<List<Either<String, BigInteger>>>> {
        // Neither element may be null, since both casts target non-null types. Wrongly typed inner
        // lists only fail later, when their items are read.
        return Tuple2(
            it[0] as Pair<ConstraintConstructorMetadata<Constraint>, Int?>,
            it[1] as List<List<Either<String, BigInteger>>>
        )
    }
}
