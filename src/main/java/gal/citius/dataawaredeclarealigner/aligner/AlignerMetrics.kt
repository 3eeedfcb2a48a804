/*
 * Extends the A* search metrics with counters and summed durations for SMT solver creation and
 * satisfiability tests, plus per-item averages derived from them.
 */
package gal.citius.dataawaredeclarealigner.aligner

import gal.citius.dataawaredeclarealigner.util.algorithms.astar.AStarMetrics

import kotlin.time.Duration

data class AlignerMetrics(
    var numSolvers: Int = 0,
    var timeSolversCreateTotal: Duration = Duration.ZERO,
    var timeSolversCreateExprsTotal: Duration = Duration.ZERO,
    var numSatTests: Int = 0,
    var timeSatTestTotal: Duration = Duration.ZERO,
    var numSatTestsDetailed: Int = 0,
    var numSatTestsSat: Int = 0,
    var numSatTestsUnsat: Int = 0,
) : AStarMetrics() {
    /**
     * Each average divides a total by its count and gives zero when the count is zero, e.g. 90 ms
     * over 3 solvers gives 30 ms.
     */
    val timeSolvers: Duration get() = if (numSolvers > 0) timeSolversCreateTotal / numSolvers else Duration.ZERO
    val timeSolversExprs: Duration get() = if (numSolvers > 0) timeSolversCreateExprsTotal / numSolvers else Duration.ZERO
    val timeSatTest: Duration get() = if (numSatTests > 0) timeSatTestTotal / numSatTests else Duration.ZERO

    /**
     * Replaces the generated data-class toString with the superclass rendering.
     */
    override fun toString(): String = super.toString()
}
