/*
 * Holds counters and timings from an A* search and derives per-state averages and branching
 * statistics from them on each read. toMap uses reflection to gather every numeric or Duration
 * member property into a name-sorted map, including derived ones and those of subclasses.
 * toMapString, toString, equals and hashCode are all built on that map.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms.astar

import java.util.Locale
import kotlin.reflect.full.memberProperties
import kotlin.time.Duration
import kotlin.time.DurationUnit

open class AStarMetrics(
    var numExpandedStates: Int = 0,
    var numDiscoveredStates: Int = 0,
    var numDuplicateStates: Int = 0,
    var timeTotal: Duration = Duration.ZERO,
    var timeActionsTotal: Duration = Duration.ZERO,
    var timeExpandTotal: Duration = Duration.ZERO,
    var timeQueueTotal: Duration = Duration.ZERO,
    var timeGoalTotal: Duration = Duration.ZERO,
    var memoryUsage: Int = -1,
    var lastExplored: AStarState<*, *, *>? = null
) {

    /* ADIMENSIONAL STATISTICS */
    val branchingFactor: Double
        get() {
            // One discovered state is left out, so 11 discovered over 5 expanded gives 2.0.
            return if (numExpandedStates > 0) ((numDiscoveredStates - 1) / numExpandedStates.toDouble()) else 0.0
        }

    val branchingFactorDuplicates: Double
        get() {
            return if (numExpandedStates > 0) ((numDiscoveredStates + numDuplicateStates - 1) / numExpandedStates.toDouble()) else 0.0
        }

    val latestSolutionDepth: Int
        get() {
            // Depth counts edges, so a goal path of 4 states gives 3; -1 means the last explored
            // state is absent or not a goal.
            return if (lastExplored != null && lastExplored!!.isGoal()) ((lastExplored?.revPath?.count() ?: 0) - 1) else -1
        }

    val effectiveBranchingFactor: Double
        get() {
            // For example, 11 expanded states with depth 3 give 4.0; without a positive depth the
            // raw expanded count is returned.
            return if (latestSolutionDepth > 0) (1 + numExpandedStates) / latestSolutionDepth.toDouble() else numExpandedStates.toDouble()
        }

    /* TIMED STATISTICS */
    val timeTotalPerExpanded
        get() = if (numExpandedStates > 0) timeTotal / numExpandedStates else Duration.ZERO

    val timeTotalPerDiscovered
        get() = if (numDiscoveredStates > 0) timeTotal / numDiscoveredStates else Duration.ZERO

    val timeActions
        get() = if (numExpandedStates > 0) timeActionsTotal / numExpandedStates else Duration.ZERO

    val timeAction
        get() = if (numDiscoveredStates > 0) timeActionsTotal / numDiscoveredStates else Duration.ZERO

    val timeExpand
        get() = if (numExpandedStates > 0) timeExpandTotal / numDiscoveredStates else Duration.ZERO

    val timeQueue
        get() = if (numDiscoveredStates > 0) timeQueueTotal / numDiscoveredStates else Duration.ZERO

    val timeGoal: Duration
        get() = if (numDiscoveredStates > 0) timeGoalTotal / numDiscoveredStates else Duration.ZERO

    fun toMap(): Map<String, Double> {
        // Durations are reported in milliseconds under the property name plus "Ms"; lastExplored
        // and other non-numeric values are dropped.
        return this::class.memberProperties.mapNotNull { p ->
            when (val r = p.getter.call(this)) {
                is Number -> Pair(p.name, r.toDouble())
                is Duration -> Pair(p.name + "Ms", r.toDouble(DurationUnit.MILLISECONDS))
                else -> null
            }
        }.sortedBy { it.first }.toMap()
    }

    fun toMapString(): Map<String, String> {
        // Locale.ROOT forces a dot separator, and the regex then trims trailing zeros and a bare
        // dot, so 3.50 becomes "3.5" and 2.00 becomes "2".
        return this.toMap().mapValues { "%.2f".format(Locale.ROOT, it.value).replace("""\.?0+$""".toRegex(), "") }
    }

    override fun toString(): String {
        return "${this::class.simpleName}(${toMapString().entries.joinToString(", ") { "${it.key}=${it.value}" }})"
    }

    override fun equals(other: Any?): Boolean {
        // Only the mapped values are compared, so lastExplored plays no part in equality.
        return other is AStarMetrics && this.toMap() == other.toMap()
    }

    override fun hashCode(): Int {
        return this.toMap().hashCode()
    }
}
