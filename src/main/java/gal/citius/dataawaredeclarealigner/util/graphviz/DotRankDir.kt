package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * DOT rank direction, written in upper case as Graphviz expects (TB, LR).
 */
enum class DotRankDir {
    TB,
    LR
}
