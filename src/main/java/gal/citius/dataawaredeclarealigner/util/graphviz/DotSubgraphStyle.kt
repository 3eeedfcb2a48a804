/*
 * Subgraph style values. toString lowercases the name, so FILLED prints as filled.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

enum class DotSubgraphStyle {
    FILLED,
    STRIPED,
    ROUNDED;

    override fun toString(): String {
        return super.toString().lowercase()
    }
}
