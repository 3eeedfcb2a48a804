package gal.citius.dataawaredeclarealigner.util.graphviz

data class GraphvizGen<T, E>(
    val roots: () -> Collection<T> = { listOf() },
    val children: (parent: T, meta: IGraphvizGenMeta<T>) -> Collection<Pair<T, E>> = { _, _ -> listOf() },
    val getNodeKind: (node: T, meta: IGraphvizGenMeta<T>) -> GraphvizNodeKind = { _, _ -> GraphvizNodeKind.Node },
    val decorateNode: DotAttrCapture.(nodeObj: T, meta: IGraphvizGenMeta<T>) -> Unit = { nodeObj, _ ->
        attrs.put("label", Gv.safeLabel(nodeObj.toString()))
    },
    val decorateEdge: DotEdgeAttrStmt.(fromObj: T, edgeObj: E, toObj: T, meta: IGraphvizGenMeta<T>) -> Unit = { _, _, _, _ -> },
    val decorateGraph: DotGraph.(meta: IGraphvizGenMeta<T>) -> DotGraph = { this }
) {

    fun toGraphviz(): DotRootGraph {
        val root = digraph { }
        // The cast only holds if decorateGraph returns the root graph it was given, as the default
        // does.
        return impl(root) as DotRootGraph
    }

    private fun impl(applyTo: DotGraph, meta: IGraphvizGenMeta<T> = GraphvizGenMetaImpl()): DotGraph {
        val breadthFirstQueue = mutableListOf<Pair<T, Pair<T, E>?>>()

        // process breadth-first
        fun processAndAddChildren(parent: T, parentFrom: Pair<T, E>?) {
            val parentAdded = applyTo.addNode(meta, parent)
            if (parentFrom != null) {
                // The edge is added even when the node was already processed, so a node with
                // several parents gets one edge per parent.
                applyTo.addEdge(meta, parentFrom.first, parentFrom.second, parent)
            }
            // children may be added twice or more
            // if they have more than one parent
            // we only want to process them once
            if (parentAdded) {
                children(parent, meta).forEach {
                    breadthFirstQueue.add(it.first to (parent to it.second))
                }
            }
        }

        // first, we fetch the roots
        roots().forEach {
            breadthFirstQueue.add(it to null)
        }

        while (breadthFirstQueue.isNotEmpty()) {
            // Removing from the front makes the list a FIFO queue, which gives breadth-first
            // order.
            val (parent, parentFrom) = breadthFirstQueue.removeAt(0)
            processAndAddChildren(parent, parentFrom)
        }

        return applyTo.decorateGraph(meta)
    }

    private fun DotGraph.addEdge(meta: IGraphvizGenMeta<T>, from: T, edgeInfo: E, to: T) {
        // edges leave from the bottom id of the source and enter the top id of the target
        (meta.nodeId(from)!!.second - meta.nodeId(to)!!.first) + {
            decorateEdge(this, from, edgeInfo, to, meta)
        }
    }

    private fun DotGraph.addNode(meta: IGraphvizGenMeta<T>, node: T): Boolean {
        if (meta.nodeId(node) == null) {
            val nodeId = "n" + meta.allNodes.size
            meta.putNodeId(node, nodeId)
            val nodeKind = getNodeKind(node, meta)
            // subgraphs get separate ids for incoming and outgoing edges
            if (nodeKind is GraphvizNodeKind.Subgraph) {
                // This replaces the plain id with a top/bottom pair, so edges attach to the
                // subgraph's boundaries.
                meta.putNodeId(node, (nodeId + "Top") to (nodeId + "Bottom"))
            }
            when (nodeKind) {
                is GraphvizNodeKind.Node -> {
                    +nodeId + {
                        decorateNode(this, node, meta)
                    }
                }
                is GraphvizNodeKind.Subgraph -> {
                    // pt1: we create the subgraph and decorate it
                    val sub = DotSubgraph(nodeKind.name, edgeOp).apply {
                        decorateNode(this, node, meta)
                    }

                    // pt2: add the subgraph to the graph
                    +sub
                }
            }
            
            return true
        }
        return false
    }

}
