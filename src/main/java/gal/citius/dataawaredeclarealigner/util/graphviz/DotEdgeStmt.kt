package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * An edge statement: `from -> to [attrs]` (or `--` in an undirected graph).
 */
class DotEdgeStmt(val from: DotNodeId, val to: DotNodeId, val edgeOp: DotEdgeOp) : DotStmt {
    val attrStmt = DotEdgeAttrStmt()

    /**
     * Sets the edge's attributes with [block]; gives the statement back.
     */
    operator fun plus(block: DotEdgeAttrStmt.() -> Unit): DotEdgeStmt = apply { attrStmt.block() }

    override fun dot(sb: StringBuilder, indent: Int, singleLine: Boolean) {
        sb.append("\t".repeat(indent)).append(from.id).append(' ').append(edgeOp).append(' ').append(to.id)
        if (attrStmt.attrs.isNotEmpty()) sb.append(" [").append(dot(attrStmt.attrs, 0, ", ")).append("]")
    }
}
