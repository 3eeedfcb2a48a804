package gal.citius.dataawaredeclarealigner.model.writers.graphviz

import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen

/*
    Builds a graphviz generator representing the model
 */

fun Model.toGraphvizGen(opts: GraphvizGenNodeOptions = GraphvizGenNodeOptions()) = GraphvizGen(
    roots = { GraphvizGenNode.roots(this, opts) },
    children = { n, _ -> n.children(this) },
    decorateEdge = { from, edge, to, _ -> from.decorateEdge(this@toGraphvizGen, edge, to, this) },
    decorateNode = { n, _ -> n.decorateNode(this as DotNodeAttrStmt) },
    decorateGraph = { _ -> also { (it as? DotRootGraph)?.let { root -> GraphvizGenNode.decorateGraph(root) } } }
)
