/*
 * Holds the toIntCost extension. It turns a ksmt SMT expression into an integer cost term, built
 * inside the expression's own context. The shape of the term depends on the expression's sort, and
 * any sort other than int, bool or real is rejected with MParsingFailureThrowable.
 */
@file:JvmName("DeclGrammarKt")

package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.alignment.AlignmentMove
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KRealSort

// Turns an int, bool or real expression into an integer cost that is never below the sync cost.
internal fun KExpr<*>.toIntCost(): KExpr<KIntSort> = with(ctx) {
    // Both costs are AlignmentMove constants turned into integer literals once per call and shared
    // by every branch.
    val costSyncExpr = mkIntNum(AlignmentMove.COST_SYNC)
    val costAsyncExpr = mkIntNum(AlignmentMove.COST_ASYNC)
    when (this@toIntCost.sort) {
        // Integers are scaled by the async cost and then clamped from below, so any product under
        // the sync cost becomes the sync cost.
        intSort -> {
            mkArithMul(this@toIntCost.ensureSort(KIntSort::class), costAsyncExpr)
                .let { mul ->
                    mkIte(
                        mkArithLt(mul, costSyncExpr),
                        falseBranch = mul,
                        trueBranch = costSyncExpr,
                    )
                }
        }

        // A true condition yields the sync cost and a false one the async cost.
        boolSort -> {
            mkIte(
                condition = this@toIntCost.ensureSort(KBoolSort::class),
                trueBranch = costSyncExpr,
                falseBranch = costAsyncExpr,
            )
        }

        // Reals are scaled by the async cost converted to a real, then turned into an integer with
        // SMT-LIB to_int, which rounds down. The result is clamped the same way as integers.
        realSort -> {
            mkArithMul(this@toIntCost.ensureSort(KRealSort::class), mkIntToReal(costAsyncExpr))
                .let { mul -> mkRealToInt(mul) }
                .let { mul ->
                    mkIte(
                        mkArithLt(mul, costSyncExpr),
                        falseBranch = mul,
                        trueBranch = costSyncExpr,
                    )
                }
        }

        else -> throw MParsingFailureThrowable("Invalid sort for cost: ${this@toIntCost.sort}")
    }
}
