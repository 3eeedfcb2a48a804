package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * Main implementation of the metadata interface of a graph for [GraphvizGen].
 */
data class GraphvizGenMetaImpl<T>(
    val nodeToId: MutableMap<T, Pair<String, String>> = mutableMapOf()
) : IGraphvizGenMeta<T> {

    /**
     * Null for nodes never registered.
     */
    override fun nodeId(node: T): Pair<String, String>? = nodeToId[node]

    /**
     * Registering the same node again replaces its id.
     */
    override fun putNodeId(node: T, id: Pair<String, String>) {
        nodeToId[node] = id
    }

    /**
     * Live key view of the map, so nodes added later also appear.
     */
    override val allNodes: Set<T> get() = nodeToId.keys
}
