package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * A graph body (root graph or subgraph): its graph attributes and its statements, built with the
 * member operators `+"id"` (node), `"a" - "b"` (edge) and `+subgraph`.
 */
abstract class DotGraph(val name: String?, val strict: Boolean, val edgeOp: DotEdgeOp) : DotAttrCapture() {
    val stmts: MutableList<DotStmt> = mutableListOf()

    /**
     * Adds a node statement for this id.
     */
    operator fun String.unaryPlus(): DotNodeStmt = DotNodeStmt(DotNodeId(this)).also { this@DotGraph.stmts.add(it) }

    /**
     * Adds the subgraph as a statement.
     */
    operator fun DotSubgraph.unaryPlus() {
        this@DotGraph.stmts.add(this)
    }

    /**
     * Adds an edge statement from this id to [to].
     */
    operator fun String.minus(to: String): DotEdgeStmt =
        DotEdgeStmt(DotNodeId(this), DotNodeId(to), this@DotGraph.edgeOp).also { this@DotGraph.stmts.add(it) }
}
