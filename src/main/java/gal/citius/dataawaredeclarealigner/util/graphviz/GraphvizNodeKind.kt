package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * Class to assign nodes to groups of nodes (subgraphs) for display purposes.
 */
sealed class GraphvizNodeKind {
    /**
     * Node of the main graph.
     */
    data object Node : GraphvizNodeKind()

    /**
     * Node belonging to a subgraph.
     */
    data class Subgraph(val name: String): GraphvizNodeKind()
}
