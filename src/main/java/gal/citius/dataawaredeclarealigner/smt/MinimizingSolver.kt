/*
 * Declares a KSolver that can also return a model minimizing an arithmetic expression.
 */
package gal.citius.dataawaredeclarealigner.smt

import io.ksmt.expr.KExpr
import io.ksmt.solver.KModel
import io.ksmt.solver.KSolver
import io.ksmt.solver.KSolverConfiguration
import io.ksmt.sort.KArithSort
import kotlin.time.Duration

interface MinimizingSolver<C : KSolverConfiguration> : KSolver<C> {
    /**
     * By default, neither the iteration count nor the time is bounded.
     */
    fun <K : KArithSort> modelMinimizing(
        expr: KExpr<K>,
        maxIterations: Int = Int.MAX_VALUE,
        timeout: Duration = Duration.INFINITE,
    ): KModel
}
