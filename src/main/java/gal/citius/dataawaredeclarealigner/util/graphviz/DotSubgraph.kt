/*
 * Renders a Graphviz subgraph as DOT text. Its optional attributes are nullable properties
 * delegated through attr(). dot writes the header, then the attributes, then each statement one
 * level deeper, then the closing brace.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

class DotSubgraph(name: String?, edgeOp: DotEdgeOp) : DotGraph(name, false, edgeOp), DotVertex, DotStmt {

    var area: Double? by attr()
    var bgcolor: String? by attr()
    var clazz: String? by attr()
    var colorscheme: String? by attr()
    var fillcolor: String? by attr()
    var layer: String? by attr()
    var peripheries: String? by attr()
    var tooltip: String? by attr()
    var rank: String? by attr()
    var color: String? by attr()
    var style: DotSubgraphStyle? by attr()
    var label: String? by attr()

    override fun dot(sb: StringBuilder, indent: Int, leadingWhitespace: Boolean, singleLine: Boolean) {
        // In single-line mode no newlines are appended, so the whole subgraph stays on one line.
        val mAppendLine = { s: String -> if (!singleLine) sb.append(s).append('\n') else sb.append(s) }

        val ss = "\t"
        val si = ss.repeat(indent)

        if (leadingWhitespace) sb.append(si)

        if (name != null) {
            mAppendLine("subgraph $name {")
        } else {
            mAppendLine("subgraph {")
        }

        if (attrs.isNotEmpty()) {
            if (!singleLine) sb.append(si + ss).append("// Attributes").append('\n')
            // Attributes go one tab deeper. They are separated by newlines, or by semicolons when
            // single-line.
            mAppendLine(dot(attrs, indent + 1, if (!singleLine) "\n" else ";"))
            // The comment lines are written only when attributes exist and output is multi-line.
            if (!singleLine) sb.append(si + ss).append("// Statements").append('\n')
        }

        for (stmt in stmts) {
            stmt.dot(sb, indent + 1, singleLine)

            if (!singleLine) sb.append("\n")
        }

        // The closing brace sits at the header's indent. No trailing newline is added.
        sb.append(ss.repeat(indent)).append("}")
    }

    override fun dot(sb: StringBuilder, indent: Int, singleLine: Boolean) {
        // Statement rendering always indents the opening line.
        dot(sb, indent, true, singleLine)
    }

}
