package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * DOT edge style, written in lower case.
 */
enum class DotEdgeStyle {
    DASHED,
    BOLD,
    INVIS,
    SOLID;

    override fun toString(): String = name.lowercase()
}
