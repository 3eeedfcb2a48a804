/*
 * Minimal priority-queue contract over Comparable elements, used by A* search types.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms.astar

interface PriorityQueue<T>  where T : Comparable<T> {
    fun isEmpty(): Boolean

    fun isNotEmpty(): Boolean = !isEmpty()

    fun add(element: T)

    fun remove(): T
}
