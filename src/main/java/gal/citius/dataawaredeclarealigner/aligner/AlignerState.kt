/*
 * Represents one node in an A* search over repairs of a trace. Each state builds SMT expressions
 * for its trace lazily and caches one solver per cf flag, so repeated satisfiability checks reuse
 * the formula already asserted. Validity, the next activation to repair and the available actions
 * all derive lazily from the aligner's constraints bound to this state. expand hands back the
 * child state produced by one repair. When metrics is set, solver counts and timings accumulate in
 * it, and close releases the cached solvers.
 */
package gal.citius.dataawaredeclarealigner.aligner

import gal.citius.dataawaredeclarealigner.aligner.actions.RepairAction
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation
import gal.citius.dataawaredeclarealigner.util.algorithms.astar.AStarState
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle
import io.ksmt.expr.KExpr
import io.ksmt.solver.KModel
import io.ksmt.solver.KSolver
import io.ksmt.solver.KSolverStatus
import io.ksmt.solver.model.KModelImpl
import io.ksmt.sort.KBoolSort
import kotlin.time.TimeSource

data class AlignerState(
    val curTrace: AlignerTrace,
    val aligner: Aligner,
    override val parent: AlignerState? = null,
    val lastAction: RepairAction? = null,
    override val cost: Long = 0,
) : AStarState<AlignerState, RepairAction, AlignerMetrics> {

    val constraints by lazySingle { aligner.constraints.map { it.forState(this) } }

    val smtExpr by lazySingle { curTrace.buildSmt(this) }
    val smtExprNoCf by lazySingle { curTrace.buildSmt(this, cf = false) }

    /**
     * Keyed by the cf flag, so a state holds at most two solvers; later checks add only
     * assumptions.
     */
    private val cachedSolvers = mutableMapOf<Boolean, KSolver<*>>()

    /**
     * Valid means the trace formula alone is satisfiable, tested by assuming true.
     */
    val isValid by lazySingle { isSat(ctx.mkTrue()) }

    val nextActToRepair by lazySingle { findNextActToRepair() }

    override var metrics: AlignerMetrics? = null

    val model get() = aligner.model
    val ctx get() = model.ctx

    /**
     * Invalid states get no actions, so the search does not expand past them.
     */
    override val actions by lazySingle {
        if (!isValid || nextActToRepair == null) emptyList() else nextActToRepair!!.second.value.keys
    }

    /**
     * Scans constraints in order and, for each activation with failed checks, pairs it with a lazy
     * map from repair action to lazily built child state. With dead-end detection, the first
     * activation whose map is empty is returned at once, leaving actions empty, so the state
     * cannot be expanded. Otherwise the first problematic activation wins, or, with
     * least-branching selection, the one with the fewest repairs over all constraints: map sizes 3
     * and 1 pick the second. Null means nothing needs repair.
     */
    private fun findNextActToRepair(): Pair<AlignerConstraintStateActivation, Lazy<Map<RepairAction, Lazy<AlignerState>>>>? {
        val perConstraint = mutableListOf<List<Pair<AlignerConstraintStateActivation, Lazy<Map<RepairAction, Lazy<AlignerState>>>>>>()
        for(it in constraints) {
            val problematic = it.activations.mapNotNull { csa ->
                val failedChecks = csa.checksAndRepairs.filter { it.needsRepairs() }
                if(failedChecks.isEmpty()) return@mapNotNull null
                return@mapNotNull csa to lazySingle {
                    failedChecks.flatMap { checkAndRepair ->
                        checkAndRepair.repairs().map { it to lazySingle { it.applyTo(this) } }
                    }.toMap()
                }
            }
            // Dead end
            if(aligner.detectDeadEnds) {
                val deIdx = problematic.indexOfFirst { it.second.value.isEmpty() }
                if(deIdx != -1) return problematic[deIdx]
            }
            if(aligner.activationSelectionLeastBranching) perConstraint += problematic
            else {
                problematic.firstOrNull()?.let { return it }
            }
        }
        return if(aligner.activationSelectionLeastBranching) perConstraint.flatten()
            .minByOrNull { it.second.value.size } else null
    }

    fun solver(cf: Boolean = true): KSolver<*> = cachedSolvers.getOrPut(cf) {
        // A metric still null starts at one; nothing is recorded when metrics itself is null.
        metrics?.numSolvers = metrics?.numSolvers?.plus(1) ?: 1
        val tCreateTotal = TimeSource.Monotonic.markNow()
        val ret = (aligner.solverFactory)(ctx)
        // Theories are set before asserting, and creation and assertion times are recorded
        // separately.
        ret.configure {
            this.optimizeForTheories(model.theories, false)
        }
        val tCreateExprs = TimeSource.Monotonic.markNow()
        ret.assert(if (cf) smtExpr else smtExprNoCf)
        metrics?.timeSolversCreateExprsTotal = metrics?.timeSolversCreateExprsTotal?.plus(tCreateExprs.elapsedNow()) ?: tCreateExprs.elapsedNow()
        metrics?.timeSolversCreateTotal = metrics?.timeSolversCreateTotal?.plus(tCreateTotal.elapsedNow()) ?: tCreateTotal.elapsedNow()
        ret
    }

    fun closeSolver() {
        cachedSolvers.forEach { _, solver -> solver.close() }
        cachedSolvers.clear()
    }

    fun isSat(expr: KExpr<KBoolSort>, cf: Boolean = true): Boolean = isSat(expr, cf, false) != null

    /**
     * expr is passed as an assumption, so the solver's asserted formula is unchanged between
     * calls. When no model is wanted, an empty model still marks SAT, keeping non-null for SAT and
     * null for UNSAT.
     */
    fun isSat(expr: KExpr<KBoolSort>, cf: Boolean = true, wantModel: Boolean = true): KModel? {
        val tStartIsSat = TimeSource.Monotonic.markNow()
        val solver = solver(cf)
        val satResult = solver.checkWithAssumptions(listOf(expr))
        // UNKNOWN is refused rather than read as either answer.
        if(satResult == KSolverStatus.UNKNOWN) throw IllegalStateException("Solver returned UNKNOWN status! It gave up?")
        val ret = if (satResult == KSolverStatus.SAT) {
            if (wantModel) {
                solver.model().detach()
            } else KModelImpl(expr.ctx, emptyMap(), emptyMap())
        } else null
        metrics?.numSatTests = metrics?.numSatTests?.plus(1) ?: 1
        metrics?.numSatTestsSat = metrics?.numSatTestsSat?.plus(if(ret != null) 1 else 0) ?: (if(ret != null) 1 else 0)
        metrics?.numSatTestsUnsat = metrics?.numSatTestsUnsat?.plus(if(ret == null) 1 else 0) ?: (if(ret == null) 1 else 0)
        metrics?.timeSatTestTotal = metrics?.timeSatTestTotal?.plus(tStartIsSat.elapsedNow()) ?: tStartIsSat.elapsedNow()
        return ret
    }

    /**
     * Classifies test with up to two checks: unsatisfiable gives NEVER, an unsatisfiable negation
     * gives ALWAYS, otherwise MAYBE.
     */
    fun isSatTest(test: KExpr<KBoolSort>): SatTestResult {
        val ret = if (!isSat(test)) SatTestResult.NEVER
        else if (!isSat(ctx.mkNot(test))) SatTestResult.ALWAYS
        else SatTestResult.MAYBE
        metrics?.numSatTestsDetailed = metrics?.numSatTestsDetailed?.plus(1) ?: 1
        return ret
    }

    enum class SatTestResult { ALWAYS, MAYBE, NEVER }

    // First, if we're invalid, then go to bottom (close back pathway)
    // Otherwise, go to next repair, or if we're valid with no repairs, stay as is
    override val heuristic: Long get() = if (isValid) (if (nextActToRepair == null) 0 else 1) else Long.MAX_VALUE / 4

    /**
     * Matches the case where the heuristic is zero.
     */
    override fun isGoal(): Boolean = isValid && nextActToRepair == null

    /**
     * Expects an action from this state's actions; the child is built once and cached, so repeated
     * calls return the same instance.
     */
    override fun expand(action: RepairAction): AlignerState {
        return nextActToRepair!!.second.value[action]!!.value
    }

    override fun close() {
        super.close()
        // Cached solvers are freed here; a later query would create new ones.
        closeSolver()
    }

    override fun toString(): String = "AlignerState($curTrace)"

}
