/*
 * Typed node attributes stored in attrs by property name; setting one to null drops it from
 * DotNodeStmt's output.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * The attribute list of a node statement.
 */
class DotNodeAttrStmt : DotAttrCapture() {
    var label: String? by attr()
    var shape: DotNodeShape? by attr()
    var width: Double? by attr()
    var height: Double? by attr()
    var margin: Double? by attr()
    var color: String? by attr()
    var peripheries: Int? by attr()
    var style: String? by attr()
}
