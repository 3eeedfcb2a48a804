/*
 * Runs AStarSearch over a small weighted graph whose states are Node objects and whose actions are
 * Edge values. Nodes are equal by name alone, so the search's memory keeps one cost per graph
 * node, whatever path reached it. newSearch gives each test a fresh pairing-heap frontier, cache
 * and metrics.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms.astar

import gal.citius.dataawaredeclarealigner.util.collections.PairingHeap
import gal.citius.dataawaredeclarealigner.util.collections.cache.Cache
import gal.citius.dataawaredeclarealigner.util.collections.cache.InfiniteCache
import gal.citius.dataawaredeclarealigner.util.misc.Interrupt
import gal.citius.dataawaredeclarealigner.util.misc.InterruptedException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AStarSearchTest {

    data class Edge(val to: String, val cost: Long) : AStarAction

    /** A node of a small weighted graph; equal when the node is, whatever the path to it. */
    class Node(val name: String, override val cost: Long, override val parent: Node?) : AStarState<Node, Edge, AStarMetrics> {
        override var metrics: AStarMetrics? = null
        override fun isGoal() = name.startsWith("G")
        override val actions: Collection<Edge> get() = GRAPH[name].orEmpty()
        /**
         * A child's cost is its parent's cost plus the edge's cost.
         */
        override fun expand(action: Edge) = Node(action.to, cost + action.cost, this)
        override fun equals(other: Any?) = other is Node && other.name == name
        override fun hashCode() = name.hashCode()
    }

    companion object {
        // The goal G1 is one step away but costs 10; G2 is reached through A, B and C for 4.
        val GRAPH = mapOf(
            "S" to listOf(Edge("G1", 10), Edge("A", 1), Edge("B", 5)),
            "A" to listOf(Edge("B", 1), Edge("C", 6)),
            "B" to listOf(Edge("C", 1)),
            "C" to listOf(Edge("G2", 1), Edge("G1", 8)),
        )
    }

    private fun newSearch() = AStarSearch<Node, Edge, PriorityQueue<Node>, Cache<Node, Long>, AStarMetrics>(
        PairingHeap<Node>(), InfiniteCache<Node, Long>(), AStarMetrics(),
    )

    @Test
    fun findsTheCheapestGoal() {
        val search = newSearch()
        val goal = search.search(listOf(Node("S", 0, null)))!!
        assertEquals("G2", goal.name)
        // The path S, A, B, C, G2 costs 1+1+1+1 = 4, against 10 for S straight to G1 and 11 for
        // reaching G1 through C.
        assertEquals(4, goal.cost)
        // revPath runs from the goal back to the start, hence the reversal.
        assertEquals(listOf("S", "A", "B", "C", "G2"), goal.revPath.map { it.name }.toList().reversed())
        assertEquals(4, search.metrics!!.latestSolutionDepth)
        assertEquals(goal.cost, search.memory.get(goal))
    }

    @Test
    fun stopsWhenInterrupted() {
        assertFailsWith<InterruptedException> {
            // The Interrupt is already set, so the search throws instead of returning a goal.
            newSearch().search(listOf(Node("S", 0, null)), interrupt = Interrupt(true))
        }
    }
}
