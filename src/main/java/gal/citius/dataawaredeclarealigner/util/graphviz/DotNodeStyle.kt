package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * DOT node style, written in lower case.
 */
enum class DotNodeStyle {
    INVIS,
    BOLD,
    DASHED;

    override fun toString(): String = name.lowercase()
}
