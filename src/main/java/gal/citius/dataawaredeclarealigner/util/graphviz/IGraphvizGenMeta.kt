package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * Source of node ids, labels and the node set when generating Graphviz output for nodes of type T.
 */
interface IGraphvizGenMeta<T> {
    /**
     * The definition of a function that returns the id and label for a given [node]. Usually, when both are needed, that
     * needs to be stored in some kind custom metadata, at the same time as the node's id, so that both can be recovered.
     */
    fun nodeId(node: T): Pair<String, String>?

    /**
     * Usually [nodeId] would also have a custom '`putter`' function, a function that populates its internal metadata
     */
    fun putNodeId(node: T, id: String) = putNodeId(node, id to id)
    /**
     * Storing is unsupported unless overridden. The single-string overload uses the same string as
     * both id and label.
     */
    fun putNodeId(node: T, id: Pair<String, String>): Unit = throw UnsupportedOperationException()

    /**
     * A function to return all nodes that this graphviz graph generation was built on
     */
    val allNodes: Set<T>
}
