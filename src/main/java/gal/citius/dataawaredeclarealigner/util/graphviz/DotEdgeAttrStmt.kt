/*
 * Typed edge attributes, each kept in attrs under its property name; DotEdgeStmt writes only those
 * set, in insertion order.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * The attribute list of an edge statement.
 */
class DotEdgeAttrStmt : DotAttrCapture() {
    var label: String? by attr()
    var xlabel: String? by attr()
    var color: String? by attr()
    var ltail: String? by attr()
    var lhead: String? by attr()
    /**
     * Enum values are written in lower case, e.g. style=dashed.
     */
    var style: DotEdgeStyle? by attr()
    var penwidth: Double? by attr()
    var dir: DotDirType? by attr()
    var arrowhead: DotArrowType? by attr()
    var constraint: Boolean? by attr()
}
