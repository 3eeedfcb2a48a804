package gal.citius.dataawaredeclarealigner.model.writers.graphviz

import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen

/*
    Builds a graphviz generator representing the model
 */

fun Model.toGraphvizGen(opts: GraphvizGenNodeOptions = GraphvizGenNodeOptions()) = GraphvizGen(
    nodeProvider = { GraphvizGenNode.roots(this, opts) },
    childrenProvider = { n, _ -> n.children(this) },
    edgeDecorator = { from, edge, to, _ -> from.decorateEdge(this@toGraphvizGen, edge, to, this) },
    nodeDecorator = { n, _ -> n.decorateNode(this as DotNodeAttrStmt) },
    graphDecorator = { _ -> also { (it as? DotRootGraph)?.let { root -> GraphvizGenNode.decorateGraph(root) } } }
)
