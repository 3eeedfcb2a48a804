package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * DOT node shape, written in lower case.
 */
enum class DotNodeShape {
    BOX,
    BOX3D,
    NONE,
    POINT;

    override fun toString(): String = name.lowercase()
}
