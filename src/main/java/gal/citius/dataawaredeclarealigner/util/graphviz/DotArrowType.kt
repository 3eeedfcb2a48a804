package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * DOT arrow shape, written in lower case.
 */
enum class DotArrowType {
    NONE,
    DOT,
    NORMAL;

    override fun toString(): String = name.lowercase()
}
