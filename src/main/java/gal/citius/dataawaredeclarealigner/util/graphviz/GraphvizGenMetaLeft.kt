/*
 * Presents metadata over Either nodes as metadata over left nodes alone, wrapping each node in
 * Either.Left before reading or writing its id in the wrapped metadata.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

import gal.citius.dataawaredeclarealigner.util.collections.Either

data class GraphvizGenMetaLeft<T1 : Any, T2 : Any>(val meta: IGraphvizGenMeta<Either<T1, T2>>) : IGraphvizGenMeta<T1> {
    override fun nodeId(node: T1): Pair<String, String>? = this.meta.nodeId(Either.Left(node))

    override fun putNodeId(node: T1, id: Pair<String, String>) {
        this.meta.putNodeId(Either.Left(node), id)
    }

    /**
     * Recomputed on every read by filtering the wrapped node set, so it shows ids stored later
     * through either side.
     */
    override val allNodes: Set<T1> get() = this.meta
        .allNodes
        .filterIsInstance<Either.Left<T1>>()
        .map { it.value }
        .toSet()
}
