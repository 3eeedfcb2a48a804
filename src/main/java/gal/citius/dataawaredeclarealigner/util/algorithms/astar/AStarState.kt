package gal.citius.dataawaredeclarealigner.util.algorithms.astar

/**
 * Represents a state in the A* search.
 *
 * DO NOT SHARE AMONG MULTIPLE A* SEARCHES, DOES NOT IDENTIFY UNIQUE STATES BEFORE THE SEARCH ENDS
 */
public interface AStarState<
    S : AStarState<S, A, M>,
    A : AStarAction,
    M : AStarMetrics,
> : Comparable<S> {

    public val parent: S?
    public val cost: Long
    public val heuristic: Long get() = 0L
    public val expectedMinCost: Long get() = cost + heuristic

    /**
     * Orders by expected cost, then lower heuristic, then higher cost. For cost 8, heuristic 2
     * against cost 7, heuristic 3 (both 10), the first sorts first.
     */
    override fun compareTo(other: S): Int {
        val res = expectedMinCost.compareTo(other.expectedMinCost)
        if (res == 0) return compareToSolveTies(other)
        return res
    }

    public fun compareToSolveTies(other: S): Int {
        val res = heuristic.compareTo(other.heuristic)
        if (res == 0) return -cost.compareTo(other.cost) // Use the highest cost
        return res
    }

    public var metrics: M?

    public fun isGoal(): Boolean

    /**
     * Generates successor actions.
     */
    public val actions: Collection<A>

    /**
     * Given an action, generates the successor state.
     */
    public fun expand(action: A): S?

    public fun close() {
        // The search calls this on every state it removes from the queue, dropping the metrics
        // reference.
        metrics = null
    }

    /**
     * Goes from this state back to the root, so it lists the path in reverse. The cast assumes the
     * implementing type is S.
     */
    public val revPath: Sequence<S> get() = generateSequence(this as S) { it.parent }
}
