/*
 * Presents metadata over Either nodes as metadata over right nodes alone, wrapping each node in
 * Either.Right before reading or writing its id in the wrapped metadata.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

import gal.citius.dataawaredeclarealigner.util.collections.Either

data class GraphvizGenMetaRight<T1 : Any, T2 : Any>(val meta: IGraphvizGenMeta<Either<T1, T2>>) : IGraphvizGenMeta<T2> {
    override fun nodeId(node: T2): Pair<String, String>? = this.meta.nodeId(Either.Right(node))

    override fun putNodeId(node: T2, id: Pair<String, String>) {
        this.meta.putNodeId(Either.Right(node), id)
    }

    /**
     * Recomputed on every read by filtering the wrapped node set, so it shows ids stored later
     * through either side.
     */
    override val allNodes: Set<T2> get() = this.meta
        .allNodes
        .filterIsInstance<Either.Right<T2>>()
        .map { it.value }
        .toSet()
}
