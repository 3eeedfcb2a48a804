package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * Implemented by types that can build a GraphvizGen for themselves.
 */
interface ToGraphvizGen<T, E> {
    /**
     * Creates a declarative generator instance for GraphViz code.
     *
     * Also check [gal.citius.dataawaredeclarealigner.util.graphviz] package.
     */
    fun toGraphvizGen(): GraphvizGen<T, E>
}
