package gal.citius.dataawaredeclarealigner.aligner

import gal.citius.dataawaredeclarealigner.aligner.actions.RepairAction
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.aligner.io.toAlignment
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraint
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintMeta
import gal.citius.dataawaredeclarealigner.alignment.Alignment
import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.util.algorithms.astar.AStarSearch
import gal.citius.dataawaredeclarealigner.util.algorithms.astar.PriorityQueue
import gal.citius.dataawaredeclarealigner.util.collections.PairingHeap
import gal.citius.dataawaredeclarealigner.util.collections.cache.Cache
import gal.citius.dataawaredeclarealigner.util.collections.cache.InfiniteCache
import gal.citius.dataawaredeclarealigner.util.misc.Interrupt
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.ksmt.KContext
import io.ksmt.solver.KSolver
import io.ksmt.solver.z3.KZ3Solver

/**
 * An aligner constructs properly typed aligner states, runs the A* search and converts the results back to
 * alignments.
 * [model]: The DECLARE model to check traces against.
 * [solverFactory]: Creates the SMT solver for a given context; defaults to [KZ3Solver].
 * [detectDeadEnds]: Detect dead-end states when creating an [AlignerState].
 * [activationSelectionLeastBranching]: When looking for an applicable activation at a window, pick the
 *   one with the least branching (least amount of new windows when repairing with it).
 *   Otherwise, pick an arbitrary applicable activation.
 * [collectMetrics]: When performing the A* search, record [AlignerMetrics].
 * [debugChecks]: Enables additional checks for debugging.
 */
data class Aligner(
    val model: Model,
    val solverFactory: (KContext) -> KSolver<*> = { KZ3Solver(it) },
    val detectDeadEnds: Boolean = true,
    val activationSelectionLeastBranching: Boolean = true,
    val collectMetrics: Boolean = true,
    val debugChecks: Boolean = false,
) {
    /**
     * Convenience wrapper around [align] for directly converting to alignments.
     */
    fun alignAuto(trace: RawTrace<Event, EventAttribute<*,*>>): Alignment? =
        align(trace).alignContinue()

    /**
     * Prepares a [TraceAligner] for the given trace.
     */
    fun align(originalTrace: RawTrace<Event, EventAttribute<*,*>>): TraceAligner {
        // The trace is wrapped together with the model, so its shape follows the model's
        // constraints.
        val trace = AlignerTrace(originalTrace, model)
        val initialState = AlignerState(trace, this)
        return TraceAligner(initialState, originalTrace)
    }

    // One model constraint can expand to several parts with their metas, one AlignerConstraint per pair.
    // LinkedHashSet keeps model order and drops duplicates. This property is outside the
    // constructor, so the generated equals and hashCode ignore it.
    val constraints: Set<AlignerConstraint> = model.constraints
        .flatMap { c -> AlignerConstraintMeta.fromMulti(c) }
        .mapTo(LinkedHashSet()) { (c, m) -> AlignerConstraint(this, c, m) }

    // Holds a single search, so each alignContinue call resumes it rather than starting over.
    data class TraceAligner(
        val initialState: AlignerState,
        val originalTrace: RawTrace<Event, EventAttribute<*, *>>,
    ) {
        /**
         * The type arguments are inferred from the concrete PairingHeap and InfiniteCache; the
         * cast restates them as the interface types declared here.
         */
        @Suppress("UNCHECKED_CAST")
        val astar: AStarSearch<AlignerState, RepairAction, PriorityQueue<AlignerState>, Cache<AlignerState, Long>, AlignerMetrics> by lazySingle {
            val queue = PairingHeap<AlignerState>()
            val memory = InfiniteCache<AlignerState, Long>()
            // Null when collection is off; metrics then reads as null.
            val metrics = if (initialState.aligner.collectMetrics) AlignerMetrics() else null
            AStarSearch<AlignerState, RepairAction, _, _, _>(queue, memory, metrics).also {
                // The search starts from the single initial state.
                it.initialize(listOf(initialState))
            } as AStarSearch<AlignerState, RepairAction, PriorityQueue<AlignerState>, Cache<AlignerState, Long>, AlignerMetrics>
        }

        /**
         * Reading this creates and initializes the search if it does not exist yet.
         */
        val metrics: AlignerMetrics? get() = astar.metrics

        /**
         * A null search result stays null instead of becoming an alignment.
         */
        fun alignContinue(interrupt: Interrupt = Interrupt(false)): Alignment? =
            astar.continueSearch(interrupt)?.let { it.toAlignment(originalTrace) }
    }
}
