package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * A node id as written to DOT (already made safe by the caller, see [Gv.safeId]).
 */
data class DotNodeId(val id: String) {
    override fun toString(): String = id
}
