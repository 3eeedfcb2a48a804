package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * A statement of a DOT graph body. It writes itself indented by [indent] tabs (also in single-line
 * mode, where the tabs separate statements), without a trailing newline.
 */
interface DotStmt {
    fun dot(sb: StringBuilder, indent: Int, singleLine: Boolean)
}
