package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * A node statement: `id [attrs]`.
 */
class DotNodeStmt(val nodeId: DotNodeId) : DotStmt {
    val attrStmt = DotNodeAttrStmt()

    /**
     * Sets the node's attributes with [block]; gives the statement back.
     */
    operator fun plus(block: DotNodeAttrStmt.() -> Unit): DotNodeStmt = apply { attrStmt.block() }

    override fun dot(sb: StringBuilder, indent: Int, singleLine: Boolean) {
        sb.append("\t".repeat(indent)).append(nodeId.id)
        if (attrStmt.attrs.isNotEmpty()) sb.append(" [").append(dot(attrStmt.attrs, 0, ", ")).append("]")
    }
}
