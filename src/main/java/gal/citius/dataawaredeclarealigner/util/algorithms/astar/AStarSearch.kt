/*
 * A* search over states supplied by the caller. Initial states are queued and remembered with
 * their expected minimum cost. continueSearch then removes states from the queue one at a time,
 * stops at the first goal, and otherwise expands each state into neighbors. A neighbor is queued
 * only if its expected cost beats the cost remembered for an equal state. Optional metrics gather
 * counts and timings through the time helper.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms.astar

import gal.citius.dataawaredeclarealigner.util.collections.cache.Cache
import gal.citius.dataawaredeclarealigner.util.misc.Interrupt
import kotlin.time.Duration
import kotlin.time.TimeSource

data class AStarSearch<S : AStarState<S, A, M>, A : AStarAction, P : PriorityQueue<S>, C : Cache<S, Long>, M : AStarMetrics>(
    public val queue: P,
    public val memory: C,
    public val metrics: M? = null,
) {

    public fun search(
        initial: List<S>,
        clear: Boolean = true,
        interrupt: Interrupt = Interrupt(false),
    ): S? {
        initialize(initial, clear)
        return continueSearch(interrupt)
    }

    public fun initialize(initial: List<S>, clear: Boolean = true) {
        // With clear false, new initial states join the remembered costs left from earlier runs.
        if (clear) this.clear()
        metrics?.lastExplored = null

        for (state in initial) discovered(state)
    }

    public fun clear() {
        while (queue.isNotEmpty()) queue.remove().close()
        memory.clear()
    }

    public fun continueSearch(interrupt: Interrupt = Interrupt(false)): S? {
        val mark = TimeSource.Monotonic.markNow()
        // In case an exception terminates the search, to make sure we save the metrics
        var current: S? = null
        var finished: Boolean = false

        try {
            while (queue.isNotEmpty()) {
                current = queue.remove()
                // The goal test runs when a state leaves the queue, not when it is discovered.
                finished = metrics.time({ timeGoalTotal += it }) { current.isGoal() }
                if (finished) {
                    current.close()
                    break
                }
                expand(current, interrupt)
                current.close()
                interrupt.throwIfInterrupted()
            }
        } finally {
            // The finally block records metrics even when an interrupt throws out of the loop.
            metrics?.lastExplored = current
            metrics?.memoryUsage = memory.size
            metrics?.timeTotal += mark.elapsedNow()
        }

        // Leftover states are closed, so continuing again without initialize returns null.
        while (queue.isNotEmpty()) queue.remove().close()
        return if (finished) current else null
    }

    private fun expand(current: S, interrupt: Interrupt) {
        metrics?.numExpandedStates += 1

        val actions = metrics.time({ timeActionsTotal += it }) { current.actions }
        for (action in actions) {
            val neighbor = metrics.time({ timeExpandTotal += it }) { current.expand(action) }
                ?: continue

            metrics.time({ timeQueueTotal += it }) { handleExpandedState(neighbor) }
            interrupt.throwIfInterrupted()
        }
    }

    private fun handleExpandedState(neighbor: S) {
        val discoveredStateMinCost: Long? = memory.get(neighbor)

        // Example: if memory holds 10 for an equal state, a neighbor at 9 is queued and memory
        // becomes 9, while 10 counts as a duplicate. The older queued entry is not removed.
        if (neighbor.expectedMinCost < discoveredStateMinCost ?: Long.MAX_VALUE) {
            discovered(neighbor)
        } else {
            discoveredDuplicate()
        }
    }

    private fun discovered(neighbor: S) {
        neighbor.metrics = metrics
        queue.add(neighbor)
        memory.put(neighbor, neighbor.expectedMinCost)
        metrics?.numDiscoveredStates += 1
    }

    private fun discoveredDuplicate() {
        metrics?.numDuplicateStates += 1
    }

}

public inline fun <M, T> M?.time(writer: M.(Duration) -> Unit, block: () -> T): T {
    // Without metrics the block runs untimed.
    if (this == null) return block()

    val mark = TimeSource.Monotonic.markNow()
    val result: T = block()

    this.writer(mark.elapsedNow())
    return result
}
