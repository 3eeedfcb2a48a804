/*
 * Finds a model that minimizes an arithmetic expression by asking the wrapped solver again and
 * again for a strictly smaller value, until it reports UNSAT. All other solver calls are delegated
 * to impl. A preceding check must have returned SAT, because the loop starts by reading model().
 */
package gal.citius.dataawaredeclarealigner.smt

import io.ksmt.expr.KExpr
import io.ksmt.solver.KModel
import io.ksmt.solver.KSolver
import io.ksmt.solver.KSolverConfiguration
import io.ksmt.solver.KSolverStatus
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KBoolSort
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class MinimizingSolverNaive<C : KSolverConfiguration>(val impl: KSolver<C>)
    : MinimizingSolver<C>, KSolver<C> by impl {

    override fun <K : KArithSort> modelMinimizing(expr: KExpr<K>, maxIterations: Int, timeout: Duration): KModel {
        var lastValidModel: KModel
        // startTime is only read when the timeout is finite.
        val startTime = if (timeout.isFinite()) System.nanoTime() else 0L
        var status: KSolverStatus = KSolverStatus.SAT
        var iterations = 0
        // Keep asking for a model with a strictly smaller value until none exists
        do {
            lastValidModel = model()
            val value = lastValidModel.eval(expr)
            // Example: if the model gives expr = 5, the next check asks for expr < 5.
            val constraint = with(expr.ctx) { expr lt value }
            val remTimeout = if (timeout.isFinite())
                (timeout - (System.nanoTime() - startTime).toDuration(DurationUnit.NANOSECONDS))
            else
                Duration.INFINITE
            // The bound is passed as an assumption rather than asserted, so the solver's
            // assertions stay unchanged between iterations and after the call.
            status = checkWithAssumptions(listOf(constraint), timeout = remTimeout)
            iterations += 1
        } while (status == KSolverStatus.SAT && iterations < maxIterations)

        // SAT here means the iteration limit ran out while a smaller value still existed.
        if (status == KSolverStatus.SAT) {
            error("Max iterations reached")
        } else if (status != KSolverStatus.UNSAT) {
            val reason = impl.reasonOfUnknown()
            error("Unexpected solver status: $status (reason unknown: $reason)")
        }

        // This is the last model whose value could not be undercut.
        return lastValidModel
    }
}
