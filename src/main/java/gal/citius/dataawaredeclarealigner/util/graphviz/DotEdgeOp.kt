package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * The edge operator of a graph: `->` in a digraph, `--` in an undirected graph.
 */
enum class DotEdgeOp(val op: String) {
    DIRECTED("->"),
    UNDIRECTED("--");

    override fun toString(): String = op
}
