/*
 * Builds Graphviz DOT generators that draw an A* search space and its metrics. The cache-based
 * builder seeds the roots with the path to a found goal plus every cached state. It expands each
 * state through its actions and keeps only children that are cached or that tie the goal's
 * expected cost. It then styles goal nodes, tie edges and goal-path edges. The metrics builder
 * draws one boxed HTML table node pinned to the top rank, and the search-level builder joins both
 * generators with `+`.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms.astar

import gal.citius.dataawaredeclarealigner.util.collections.Either
import gal.citius.dataawaredeclarealigner.util.collections.cache.Cache
import gal.citius.dataawaredeclarealigner.util.graphviz.DotEdgeStyle
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeShape
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeStyle
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.DotSubgraph
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.escapeHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.safeLabel
import gal.citius.dataawaredeclarealigner.util.graphviz.plus

/**
 * foundGoal drives the goal-path and tie highlighting; maxCost prunes any child whose
 * expectedMinCost exceeds it.
 */
fun <C, S, A, M> C.toGraphvizGen(
    foundGoal: S? = null,
    includeTies: Boolean = true,
    maxCost: Long = Long.MAX_VALUE,
): GraphvizGen<S, A>
where
    S : AStarState<S, A, M>,
    A : AStarAction,
    M : AStarMetrics,
    C : Cache<S, Long> {
    // revPath runs from the goal backwards, so reversing it gives start-to-goal order; with no
    // goal the path is empty and only cached states become roots.
    val pathToGoal = foundGoal?.revPath?.toList()?.asReversed().orEmpty()

    val gen: GraphvizGen<S, A> =
        GraphvizGen(
            roots = {
                pathToGoal.toSet() +
                    this@toGraphvizGen
                        .entries
                        .mapTo(LinkedHashSet()) { it.first }
            },
            children = { state, _ ->
                state.actions
                    .mapNotNull { action ->
                        val newState = state.expand(action)
                        // Each action is expanded, and a null expansion yields no child.
                        when {
                            newState == null -> null

                            // Pruning by maxCost happens before the cache check, so even cached
                            // states above the limit are hidden.
                            newState.expectedMinCost > maxCost -> null

                            else -> {
                                // A tie is a child whose expectedMinCost equals the goal's, e.g.
                                // goal 12 and child 12; it needs includeTies and a known goal.
                                val isTie =
                                    includeTies &&
                                        foundGoal != null &&
                                        newState.expectedMinCost == foundGoal.expectedMinCost

                                // Children outside the cache survive only as ties, so the graph
                                // stays within explored memory plus equally cheap alternatives.
                                if (this@toGraphvizGen.contains(newState) || (includeTies && isTie)) {
                                    newState to action
                                } else {
                                    null
                                }
                            }
                        }
                    }.also {
                        // The parent is closed only after every action has been expanded and
                        // filtered.
                        state.close()
                    }
            },
            decorateNode = { state, _ ->
                attrs["label"] = state.toString().safeLabel()
                attrs["shape"] = DotNodeShape.BOX

                if (state.isGoal()) {
                    // Goal states get a thick green bold border on top of the default box.
                    attrs["color"] = "green"
                    attrs["style"] = DotNodeStyle.BOLD.toString()
                    attrs["penwidth"] = 3.0
                }
            },
            decorateEdge = { parent, action, child, _ ->
                val actionCost = child.cost - parent.cost
                label = "$action\n$actionCost".safeLabel()

                val isNewTie =
                    foundGoal != null &&
                        child.expectedMinCost == foundGoal.expectedMinCost &&
                        !this@toGraphvizGen.contains(child)

                // yellow for ties not in memory
                if (isNewTie) {
                    // Only uncached ties reach here, since children outside the cache pass the
                    // filter only as ties.
                    color = "yellow"
                    style = DotEdgeStyle.DASHED
                    penwidth = 3.0
                }

                // green for path to goal
                val isPathToGoal = child in pathToGoal
                if (isPathToGoal) {
                    // Applied after the tie styling, so a goal-path edge that is also a new tie
                    // ends up green; only the child is checked against the path.
                    color = "green"
                    style = DotEdgeStyle.BOLD
                    penwidth = 3.0
                }
            },
            decorateGraph = { _ ->
                if (this is DotRootGraph) {
                    // Only the root graph gets the title; subgraphs pass through unchanged, and
                    // the lambda returns the graph it was given.
                    attrs["label"] =
                        "<font point-size=\"20\"><b>A* Search Space</b></font>".safeLabel(
                            textIsHtml = true,
                        )
                    labelloc = "top"
                    labeljust = "c"
                }

                this
            },
        )
    return gen
}

/**
 * Renders a metrics object as a single node with no edges.
 */
fun <M> M.toGraphvizGen(): GraphvizGen<M, Unit> where M : AStarMetrics {
    val gen: GraphvizGen<M, Unit> =
        GraphvizGen(
            roots = { listOf(this) },
            decorateNode = { metrics, _ ->
                (this as DotNodeAttrStmt).apply {
                    // Metrics are split into columns of at most 11 entries, so 25 metrics give
                    // columns of 11, 11 and 3.
                    val tableTr = metrics.toMapString().entries.chunked(11)
                    val cols = tableTr.size
                    // Row count is the longest column (11 in that example); an empty metrics map
                    // makes maxOf throw.
                    val rows = tableTr.maxOf(List<*>::size)
                    // Transposes the columns into rows; shorter columns leave null cells at the
                    // bottom.
                    val table =
                        (0 until rows).map { row ->
                            (0..<cols).map { col -> tableTr[col].getOrNull(row) }
                        }

                    // One metric/value header pair per column.
                    val header = (0 until cols).map { "metric" to "value" }
                    // Null cells become empty pairs so every row keeps cols cells; keys are bolded
                    // and both parts are HTML-escaped.
                    val tableClean =
                        listOf(header) + table.map { row -> row.map { kv -> kv?.let { (k, v) -> "<b>${k.escapeHtml()}</b>" to v.escapeHtml() } ?: ("" to "") } }

                    // replaceFirst puts a horizontal rule only after the header row.
                    label =
                        tableClean
                            .joinToString(
                                "",
                                "<table border=\"0\" cellborder=\"0\">",
                                "</table>",
                            ) { row ->
                                row.joinToString("", "<tr>", "</tr>") { (k, v) ->
                                    "<td align=\"right\">$k</td><td align=\"left\">$v</td>"
                                }
                            }.replaceFirst("</tr>", "</tr><hr/>")
                                .safeLabel(textIsHtml = true)

                    shape = DotNodeShape.BOX
                    color = "blue"
                    style = DotNodeStyle.DASHED.toString()
                }
            },
            decorateGraph = { meta ->
                val subgraph =
                    DotSubgraph(
                        name = null,
                        edgeOp = edgeOp,
                    ).apply {
                        // Source rank keeps the metrics node at the top of the layout.
                        rank = "source"

                        // Each node id is added to the subgraph by the unary plus as a side
                        // effect; the !! requires every node to have an id.
                        meta.allNodes
                            .map {
                                +meta.nodeId(it)!!.first
                            }
                    }

                +subgraph

                this
            },
        )

    return gen
}

/**
 * Merges the memory graph with the metrics graph, so node and edge types become Either of the two.
 */
fun <E, S, A, P, C, M> E.toGraphvizGen(
    includeTies: Boolean = true,
    maxCost: Long = Long.MAX_VALUE,
): GraphvizGen<Either<S, M>, Either<A, Unit>>
where
    S : AStarState<S, A, M>,
    A : AStarAction,
    M : AStarMetrics,
    P : PriorityQueue<S>,
    C : Cache<S, Long>,
    E : AStarSearch<S, A, P, C, M> {
    val memoryGen = this@toGraphvizGen.toGraphvizGenOnlyMemory<A, C, E, M, P, S>(includeTies, maxCost)

    // Without metrics, an empty generator is merged in.
    val metricsGen =
        this.metrics?.toGraphvizGen()
            ?: GraphvizGen()

    return memoryGen + metricsGen
}

/**
 * The cast of lastExplored to S? is unchecked, hence the suppression.
 */
@Suppress("UNCHECKED_CAST")
fun <A, C, E, M, P, S> E.toGraphvizGenOnlyMemory(
    includeTies: Boolean,
    maxCost: Long = Long.MAX_VALUE,
): GraphvizGen<S, A> where
S : AStarState<S, A, M>,
A : AStarAction,
M : AStarMetrics,
P : PriorityQueue<S>,
C : Cache<S, Long>,
E : AStarSearch<S, A, P, C, M> {
    // The last explored state counts as the goal only if it is one; otherwise no path or tie
    // highlighting occurs.
    val gen: GraphvizGen<S, A> =
        this.memory.toGraphvizGen(
            foundGoal =
            this.metrics
                ?.lastExplored
                ?.takeIf { it.isGoal() } as S?,
            includeTies = includeTies,
            maxCost = maxCost,
        )
    return gen
}
