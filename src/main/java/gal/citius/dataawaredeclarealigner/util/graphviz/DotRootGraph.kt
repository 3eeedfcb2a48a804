package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * The root graph: `[strict] digraph [name] { ... }`.
 */
class DotRootGraph(name: String?, strict: Boolean, edgeOp: DotEdgeOp) : DotGraph(name, strict, edgeOp) {
    var rankdir: DotRankDir? by attr()
    var ranksep: Double? by attr()
    var nodesep: Double? by attr()
    var compound: Boolean? by attr()
    var newrank: Boolean? by attr()
    var labelloc: String? by attr()
    var labeljust: String? by attr()

    /**
     * The DOT text. With [includeDirective] false only the body (attributes and statements) is
     * written, without the `digraph {`...`}` around it.
     */
    fun dot(singleLine: Boolean = false, includeDirective: Boolean = true): String {
        val sb = StringBuilder()
        val nl = if (singleLine) "" else "\n"
        if (includeDirective) {
            if (strict) sb.append("strict ")
            sb.append(if (edgeOp == DotEdgeOp.DIRECTED) "digraph" else "graph")
            if (name != null) sb.append(' ').append(name)
            sb.append(" {").append(nl)
        }
        if (attrs.isNotEmpty()) sb.append(dot(attrs, 1, if (!singleLine) "\n" else ";")).append(if (!singleLine) "\n" else ";")
        for (stmt in stmts) {
            stmt.dot(sb, 1, singleLine)
            sb.append(nl)
        }
        if (includeDirective) sb.append("}").append(nl)
        return sb.toString()
    }
}

/**
 * A directed root graph built by [block].
 */
fun digraph(name: String? = null, strict: Boolean = false, block: DotRootGraph.() -> Unit): DotRootGraph =
    DotRootGraph(name, strict, DotEdgeOp.DIRECTED).apply(block)
