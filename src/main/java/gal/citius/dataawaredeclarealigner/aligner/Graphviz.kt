/*
 * Draws an aligner's A* search memory as a Graphviz graph in which each explored state becomes a
 * cluster showing its cost, heuristic, constraint activations, trace events, control-flow
 * relations between events and data constraints on attributes. The extension on
 * Aligner.TraceAligner wraps the memory-only A* generator. Its children hook records a search
 * depth per state, its node hook builds each cluster's contents, and its graph hook then puts
 * states of equal depth on one rank, so traversal must fill the depths before the graph is
 * decorated. Edges between states are clipped at cluster borders. A metrics generator is joined in
 * and linked to the initial state by an invisible edge.
 */
package gal.citius.dataawaredeclarealigner.aligner

import gal.citius.dataawaredeclarealigner.aligner.actions.NoAction
import gal.citius.dataawaredeclarealigner.aligner.actions.RepairAction
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGen
import gal.citius.dataawaredeclarealigner.smt.references
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomainSingle
import gal.citius.dataawaredeclarealigner.util.algorithms.astar.toGraphvizGen
import gal.citius.dataawaredeclarealigner.util.algorithms.astar.toGraphvizGenOnlyMemory
import gal.citius.dataawaredeclarealigner.util.collections.Either
import gal.citius.dataawaredeclarealigner.util.collections.SAT_TEST_RESULT_COLORS
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.collections.predictableColorPalette
import gal.citius.dataawaredeclarealigner.util.graphviz.DotArrowType
import gal.citius.dataawaredeclarealigner.util.graphviz.DotDirType
import gal.citius.dataawaredeclarealigner.util.graphviz.DotEdgeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotEdgeStyle
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeShape
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.DotSubgraph
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizNodeKind
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.escapeHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.safeId
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.safeLabel
import gal.citius.dataawaredeclarealigner.util.graphviz.IGraphvizGenMeta
import gal.citius.dataawaredeclarealigner.util.graphviz.plus
import gal.citius.dataawaredeclarealigner.util.misc.replaceLast

/**
 * Wraps a label fragment in a 10-point font tag; blank input yields an empty string, so empty
 * cells carry no font markup.
 */
val fontSmallTag: (String) -> String = { s ->
    if (s.isBlank()) "" else """<font point-size="10">$s</font>"""
}

/**
 * Builds a generator whose nodes are states (Left) or the metrics node (Right), with repair
 * actions or Unit on edges; includeTies and maxCost pass straight to the memory-only generator.
 * The mutable counter and depth map captured here live as long as the returned generator, so
 * rendering it twice keeps counting state numbers from where the first run stopped.
 */
fun Aligner.TraceAligner.toGraphvizGen(
    includeTies: Boolean = true,
    maxCost: Long = Long.MAX_VALUE
): GraphvizGen<Either<AlignerState, AlignerMetrics>, Either<RepairAction, Unit>> {
    // Running number shown as StateN in cluster titles, assigned in the order clusters are
    // decorated.
    var stateId = 0
    // Fewest hops from a root state, filled only as children are requested and read later in
    // decorateGraph.
    val stateToDepth = mutableMapOf<AlignerState, Int>()
    val gen = astar.toGraphvizGenOnlyMemory(includeTies, maxCost)
    val stateGen = gen.copy(
        children = { node, meta -> gen.children(node, meta).also {
            // A state not yet recorded as anyone's child is taken as a root at depth 0.
            val myDepth = stateToDepth.getOrPut(node) { 0 }
            for ((child, _) in it) {
                // Keeps the smaller depth: a child first reached from depth 1 stays at 2 even if
                // later found again under a depth-4 state.
                stateToDepth[child] = minOf(stateToDepth.getOrDefault(child, myDepth + 1), myDepth + 1)
            }
        } },
        getNodeKind = { node, meta -> GraphvizNodeKind.Subgraph(meta.clusterName(node)) },
        decorateNode = { node, meta ->
            gen.decorateNode(this, node, meta)
            with(this as DotSubgraph) {
                // Each state has a top and bottom anchor id; its cluster name is built from their
                // shared prefix.
                val (nodeIdTop, nodeIdBottom) = meta.nodeId(node)!!
                val myStateId = stateId++
                label = """<table border="0" cellpadding="0"><tr><td cellpadding="5"><i>State${myStateId}</i></td><td cellpadding="5">Cost: <b>${node.cost.humanCost()}</b></td><td cellpadding="5">Heuristic: <b>${node.heuristic.humanCost()}</b></td></tr></table>""".safeLabel(true)
                // States that are not goals and have no further actions are dead ends and get a
                // light red fill.
                if (node.actions.isEmpty() && !node.isGoal()) {
                    attrs["style"] = "filled"
                    color = "#fdd".safeLabel()
                }
                // A borderless inner cluster (peripheries 0) holds events, constraint boxes and
                // anchors, with the activation table as its label placed at the bottom.
                val inner = DotSubgraph(meta.clusterName(node) + "inner", this.edgeOp)
                inner.attrs["labelloc"] = "bottom"
                inner.peripheries = "0"
                // Labels
                val constraintsCleanOriginal = node.constraints.map { it.constraint.constraint }.toSet()
                // Constraint numbers are positions of the underlying constraint in an
                // insertion-ordered set, so repeats of one constraint share a number and the Will
                // fix line uses the same numbering as the table; indexOf gives -1 for a constraint
                // not in the set. With no next act to repair, the line shows an em dash.
                val willFixStr = node.nextActToRepair?.first?.let { checkAct ->
                    val constraintId = constraintsCleanOriginal.indexOf(checkAct.constraint.constraint.constraint)
                    "${checkAct.constraint.toHtmlString(constraintId.toLong(), true)}\u2192${checkAct.activation?.toHtmlString(false) ?: "<i>null</i>"}"
                }
                // One header row per constraint, then one row per activation pairing the
                // activation and each target with its colored SAT result against that activation's
                // checks and repairs.
                val labelText = node.constraints.joinToString("") {
                    val constraintId = constraintsCleanOriginal.indexOf(it.constraint.constraint)
                    val relConstraint = it.toHtmlString(constraintId.toLong())
                    """<hr/><tr><td colspan="2"><b>${fontSmallTag(relConstraint)}</b></td></tr>""" +
                        it.activations.joinToString("") {
                            val relActivation = it.activation?.toHtmlString(false) ?: "<i>null</i>"
                            val label = """<u>Activation</u><br/>$relActivation<br align="left"/><u>Targets and SAT</u><br/>""" +
                                    it.tgtsAndSat.joinToString("") { (tgt, sat) ->
                                        "${tgt.toHtmlString(false)}&rarr;${sat.fontColorHtmlFor(SAT_TEST_RESULT_COLORS)}<br align=\"left\"/>"
                                    }
                            val desc = it.checksAndRepairs.joinToString("") { it.toHtmlString() + "<br align=\"left\"/>" }
                            """<hr/><tr><td align="right" cellpadding="2">${fontSmallTag(label)}</td><td align="text">${fontSmallTag(desc)}</td></tr>"""
                        }
                }
                inner.label = """<table border="0" cellpadding="0"><tr><td colspan="2" align="left"><b>Constraint activations:</b></td></tr>$labelText<hr/><tr><td colspan="2"><b>Will fix: </b>${willFixStr ?: "&mdash;"}</td></tr></table>""".safeLabel(true)
                with(inner) {
                    for (event in node.curTrace.events) {
                        // Event ids carry the top anchor id as prefix, so the same event in
                        // different states yields distinct nodes.
                        val eventId = (nodeIdTop + "E" + event.nameWithId).safeId()
                        +eventId + {
                            label = """<table border="0" cellpadding="0"><tr><td colspan="2">${event.toHtmlString(false)}</td></tr>${
                                event.attributes.entries.joinToString("") { (attrName, attr) ->
                                    val attrQuickDesc = if (attr is DataDomainSingle<*, *>) attr.attr.toHtmlString() else "&mdash;"
                                    """<tr><td align="right">${fontSmallTag("<b>${attrName.escapeHtml()} </b>")}</td><td align="left" port="${attrName.escapeHtml()}">${fontSmallTag(attrQuickDesc)}</td></tr>"""
                                }
                            }</table>""".safeLabel(true)
                            shape = DotNodeShape.BOX
                        }

                        // ControlFlow declarations
                        event.controlFlow.forEach {
                            // Ids of the other events are made by swapping the last occurrence of
                            // this event's name in its id, leaving the state prefix untouched.
                            it.meta(node).forEach { cfg ->
                                val (from, to) = cfg.from to cfg.to
                                val fromId = eventId.replaceLast(event.nameWithId, from.nameWithId)
                                val toId = eventId.replaceLast(event.nameWithId, to.nameWithId)
                                // LessThan is a plain directed edge; NotInBetween runs from and to
                                // through an invisible midpoint and hangs a crow-tee tailed edge
                                // from that midpoint to the event that must not occur between
                                // them.
                                when (cfg) {
                                    is ControlFlowGen.ControlFlowGenMeta.LessThan -> fromId - toId + {
                                        // Color is looked up per control-flow declaration in the
                                        // palette, so one declaration keeps one color in every
                                        // state.
                                        color = predictableColorPalette<ControlFlowGen>()[it]!!.toHex().safeLabel()
                                    }

                                    is ControlFlowGen.ControlFlowGenMeta.NotInBetween -> {
                                        val notPresentId = eventId.replaceLast(event.nameWithId, cfg.notPresent.nameWithId)
                                        // The midpoint id is the absent event's id with Mid
                                        // appended.
                                        val anonId = eventId.replaceLast(event.nameWithId, cfg.notPresent.nameWithId + "Mid")
                                        +anonId + {
                                            // Zero size and no shape leave the midpoint as a bare
                                            // bend point.
                                            label = "".safeLabel()
                                            shape = DotNodeShape.NONE
                                            width = 0.0
                                            height = 0.0
                                        }
                                        fromId - anonId + {
                                            color = predictableColorPalette<ControlFlowGen>()[it]!!.toHex().safeLabel()
                                            dir = DotDirType.NONE
                                            style = DotEdgeStyle.DASHED
                                        }
                                        anonId - toId + {
                                            color = predictableColorPalette<ControlFlowGen>()[it]!!.toHex().safeLabel()
                                            dir = DotDirType.NONE
                                            style = DotEdgeStyle.DASHED
                                        }
                                        anonId - notPresentId + {
                                            color = predictableColorPalette<ControlFlowGen>()[it]!!.toHex().safeLabel()
                                            dir = DotDirType.BACK
                                            attrs["arrowtail"] = "crowteetee"
                                        }
                                    }
                                }
                            }
                        }

                        // Constraint declarations
                        val attrConstraints = event.attributes.flatMap { (attrName, attr) -> (if (attr is DataDomainSingle<*, *>) attr.domainWithoutTraceConstraint.constraints else attr.constraints).map { it to attrName } }
                        (attrConstraints + event.dataConstraints.map { it to null }).forEachIndexed { index, (constraint, attrName) ->
                            val toId = (nodeIdTop + "E" + event.nameWithId + "C" + index).safeId()
                            +toId + {
                                // Box ids end in C plus the position in the list of
                                // attribute-domain constraints, which come first, followed by the
                                // event's own data constraints, so each box is unique within its
                                // event; single-valued domains contribute their constraints
                                // without the trace constraint.
                                var label = fontSmallTag(constraint.colorizeKExprHtml())
                                // Replace event ids with their HTML representation
                                for (ev in node.curTrace.events) {
                                    // Replacement runs on the already colorized HTML, turning each
                                    // raw event name in the expression into that event's rendered
                                    // form.
                                    label = label.replace(ev.nameWithId, ev.toHtmlString(false))
                                }
                                this.label = label.safeLabel(true)
                                shape = DotNodeShape.BOX3D
                                width = 0.0
                                height = 0.0
                            }
                            // Shared edge style: thin, no arrowhead, and constraint=false so these
                            // edges do not pull on node ranking.
                            val attrRefToEdge: DotEdgeAttrStmt.() -> Unit = {
                                penwidth = 0.5
                                if (attrName != null)
                                    attrs["tailport"] = attrName.escapeHtml().safeLabel()
                                arrowhead = DotArrowType.NONE
                                this.constraint = false
                            }
                            // Each variable the constraint refers to gets a dashed edge from that
                            // event's attribute port to the box, except a reference to this same
                            // event and attribute.
                            constraint.references
                                .forEach { varRef ->
                                    if (varRef.namespace != event.nameWithId || varRef.name != attrName) {
                                        (nodeIdTop + "E" + varRef.namespace).safeId() - toId + {
                                            attrRefToEdge()
                                            // The tail port set by attrRefToEdge is overwritten
                                            // here with the referenced variable's attribute port.
                                            attrs["tailport"] = varRef.name.escapeHtml().safeLabel()
                                            style = DotEdgeStyle.DASHED
                                        }
                                    }
                                }
                        }
                    }
                    // Connect all nodes to the top/bottom anchors to enforce the layout
                    val allMyNodes =
                        inner.stmts.filterIsInstance<DotNodeStmt>().map { it.nodeId.id }
                    // Both anchors are zero-size unlabeled nodes; invisible edges from the top
                    // anchor to every node and from every node to the bottom anchor hold the
                    // anchors at the cluster's top and bottom. allMyNodes is collected before the
                    // anchors are added, so they are not linked to themselves, and each pass adds
                    // a top-to-bottom edge.
                    for ((node, isTop) in listOf(nodeIdTop to true, nodeIdBottom to false)) {
                        +node + {
                            label = "".safeLabel()
                            shape = DotNodeShape.NONE
                            width = 0.0
                            height = 0.0
                        }
                        for (it in allMyNodes + if (isTop) listOf(nodeIdBottom) else listOf(nodeIdTop))
                            (if (isTop) node - it else it - node) + {
                                style = DotEdgeStyle.INVIS
                            }
                    }
                }
                // Finalize
                +inner
            }
        },
        decorateEdge = { from, by, to, meta ->
            gen.decorateEdge(this, from, by, to, meta)
            ltail = meta.clusterName(from)
            lhead = meta.clusterName(to)
            label = by.toHtmlString(from).safeLabel(true)
        },
        decorateGraph = { meta ->
            (this as? DotRootGraph)?.let {
                // compound enables the ltail and lhead clipping set in decorateEdge, and newrank
                // lets the rank=same groups below reach nodes inside clusters.
                with(it) {
                    ranksep = 0.25
                    compound = true
                    newrank = true
                    // Nominal depths
                    with(stateToDepth.entries.groupBy { it.value }) {
                        // For each depth, all top anchors share one rank and all bottom anchors
                        // another, lining up states found at equal depth. Every state in the depth
                        // map must have an id, or the non-null assertion throws.
                        for ((_, occurences) in this) {
                            with(occurences) {
                                val idsToAdd = map { (node, _) -> meta.nodeId(node)!! }
                                DotSubgraph(null, edgeOp = it.edgeOp).also {
                                    it.rank = "same"
                                    with(it) {
                                        for (id in idsToAdd)
                                            +id.first
                                    }
                                    +it
                                }
                                DotSubgraph(null, edgeOp = it.edgeOp).also {
                                    it.rank = "same"
                                    with(it) {
                                        for (id in idsToAdd)
                                            +id.second
                                    }
                                    +it
                                }
                            }
                        }
                    }
                }
            }
            this
        }
    )
    // Without metrics, an empty generator is joined instead.
    val metricsGen = astar.metrics?.toGraphvizGen() ?: GraphvizGen()
    val stateAndMetricsGen = stateGen + metricsGen
    // The metrics node gets the initial state as its only child via NoAction, drawn with an
    // invisible edge, so traversal reaches the search graph from the metrics box; all other nodes
    // keep the joined behavior.
    return stateAndMetricsGen.copy(
        children = { node, meta ->
            if (node == Either.Right(astar.metrics)) listOf(Either.Left(initialState) to Either.Left(NoAction)) else
                stateAndMetricsGen.children(node, meta) },
        decorateEdge = { node, action, tgt, meta -> if (node == Either.Right(astar.metrics)) { style = DotEdgeStyle.INVIS } else {
            stateAndMetricsGen.decorateEdge(this, node, action, tgt, meta) } }
    )
}

/**
 * Graphviz draws subgraphs whose names start with cluster as boxed groups; the suffix is the
 * common start of the two anchor ids, so both anchors map to one cluster name.
 */
private fun IGraphvizGenMeta<AlignerState>.clusterName(node: AlignerState) =
    "cluster" + nodeId(node)!!.commonStart()

private fun Pair<String, String>.commonStart(): String {
    val (top, bottom) = this
    // zip stops at the shorter id and takeWhile at the first differing character; ids such as s3T
    // and s3B give s3.
    return top.zip(bottom).takeWhile { (a, b) -> a == b }.joinToString("") { it.first.toString() }
}

/**
 * Integer division runs first: whole units of 100,000,000 become tenths and the remainder becomes
 * thousandths, so 300,000,005 gives 0.3 + 0.005 = 0.305.
 */
fun Long.humanCost(): Double = this / 100_000_000 / 10.0 + (this % 100_000_000) * 0.001
