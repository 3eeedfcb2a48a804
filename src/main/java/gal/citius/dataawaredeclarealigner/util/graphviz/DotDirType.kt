package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * DOT edge direction (arrows drawn), written in lower case.
 */
enum class DotDirType {
    NONE,
    BACK,
    BOTH;

    override fun toString(): String = name.lowercase()
}
