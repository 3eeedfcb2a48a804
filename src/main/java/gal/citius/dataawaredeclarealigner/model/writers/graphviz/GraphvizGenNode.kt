/*
 * Turns a Model into Graphviz nodes and edges: each activity becomes a node drawn as an HTML table
 * of its costs and attributes. Each constraint with more than one source or target gets an
 * invisible center node where its edges meet. roots gives the starting nodes, and children walks
 * from a node to the nodes its constraints lead to. decorateGraph, decorateNode and decorateEdge
 * fill in the Dot attribute statements for the graph, each node and each (node, constraint, child)
 * edge. Edge styling depends on both ends: arrows are dropped at center nodes, and only edges
 * leaving an activity carry constraint labels.
 */
package gal.citius.dataawaredeclarealigner.model.writers.graphviz

import com.github.h0tk3y.betterParse.utils.Tuple4
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.eval
import gal.citius.dataawaredeclarealigner.util.collections.CONSTRAINT_COLORS
import gal.citius.dataawaredeclarealigner.util.collections.SORT_COLORS
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.DotArrowType
import gal.citius.dataawaredeclarealigner.util.graphviz.DotDirType
import gal.citius.dataawaredeclarealigner.util.graphviz.DotEdgeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotEdgeStyle
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeShape
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeStyle
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRankDir
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.escapeHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.safeLabel
import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort
import kotlin.reflect.KClass

/**
 * Exactly one of activity or constraint is set, which makes the node either an activity node or a
 * constraint center node. As a data class, two nodes built separately for the same activity (or
 * constraint) and the same options compare equal.
 */
data class GraphvizGenNode private constructor(val activity: Activity?, val constraint: Constraint?, val opts: GraphvizGenNodeOptions) {
    init {
        require(activity != null || constraint != null) { "At least one of activity or constraint must be non-null" }
        require(activity == null || constraint == null) { "Only one of activity or constraint must be non-null" }
    }

    companion object {
        fun fromActivity(activity: Activity, opts: GraphvizGenNodeOptions): GraphvizGenNode = GraphvizGenNode(activity, null, opts)

        fun fromConstraint(constraint: Constraint, opts: GraphvizGenNodeOptions): GraphvizGenNode = GraphvizGenNode(null, constraint, opts)

        /**
         * Every activity becomes a root, and constraints appear as roots only when they need a
         * center node. Activity nodes come first in the list.
         */
        fun roots(model: Model, opts: GraphvizGenNodeOptions): List<GraphvizGenNode> {
            val activityNodes = model.activities.map { GraphvizGenNode.fromActivity(it, opts) }
            val constraintNodes =
                model.constraints
                    .filter {
                        // Constraints with at most one source and one target are drawn as a direct
                        // activity-to-activity edge instead, so they get no node of their own.
                        constraintNeedsCenterNode(it)
                    }.map {
                        GraphvizGenNode.fromConstraint(it, opts)
                    }
            return activityNodes + constraintNodes
        }

        /**
         * For example, act={A,B} with tgt={C} gives true, and act={A} with tgt={C} gives false.
         */
        private fun constraintNeedsCenterNode(constraint: Constraint): Boolean = constraint.act.size > 1 || constraint.tgt.size > 1

        /**
         * Sets a bold "Model" title at the top center and lays the graph out left to right.
         */
        fun decorateGraph(attr: DotRootGraph) {
            attr.attrs["label"] = "<font point-size=\"20\"><b>Model</b></font>".safeLabel(textIsHtml = true)
            attr.labelloc = "top"
            attr.labeljust = "c"
            attr.rankdir = DotRankDir.LR
        }
    }

    /**
     * For an activity node, each constraint listing it as a source yields one child. That child is
     * the constraint's single target activity, or the constraint's center node when it has several
     * sources or targets. Source-less constraints that target this activity yield the node itself,
     * so they are drawn as a self-loop. For a center node, each target activity is a child.
     */
    fun children(model: Model): List<Pair<GraphvizGenNode, Constraint>> =
        if (activity != null) {
            // Constraints where this node's activity is a source
            val constraintsWhereActivityIsSource =
                model.constraints.filter { it.act.contains(activity) }.map { c ->
                    val target = if (!constraintNeedsCenterNode(c)) GraphvizGenNode.fromActivity(c.tgt.single(), opts) else GraphvizGenNode.fromConstraint(c, opts)
                    // Pairs the child with the constraint so decorateEdge can style the edge by
                    // constraint type.
                    return@map target to c
                }
            // Constraints without sources where this node's activity is a target
            val constraintsWhereActivityIsTarget =
                model.constraints.filter { it.act.isEmpty() && it.tgt.contains(activity) }.map { c ->
                    return@map this to c
                }

            // Source edges are listed before self-loop edges.
            constraintsWhereActivityIsSource + constraintsWhereActivityIsTarget
        } else if (constraint != null) {
            // Return the targets of this constraint
            constraint.tgt.map { activity -> GraphvizGenNode.fromActivity(activity, opts) to constraint }
        } else {
            // Unreachable, because init guarantees one of the two fields is set.
            error("Invalid state")
        }

    /**
     * Activity nodes become an HTML table, and center nodes become an invisible zero-size point
     * where edges meet.
     */
    fun decorateNode(attr: DotNodeAttrStmt) {
        if (activity != null) {
            // The table is 12 columns wide. The name spans all 12, log-move and model-move costs
            // take 6 each, and each attribute row splits 2+1+5+2+2 into name, sort, domain
            // constraints, default and edit cost. SORT_COLORS.getValue throws if a sort class has
            // no colour entry.
            attr.label =
                """<table border="0" cellborder="1" cellspacing="0"><tr><td colspan="12"><b>${activity.name.escapeHtml()}</b></td></tr><tr><td colspan="6"><font point-size="${opts.smallFontSize}"><u>LM:</u> ${computeCost(activity.logMoveCost)}</font></td><td colspan="6"><font point-size="${opts.smallFontSize}"><u>MM:</u> ${computeCost(activity.modelMoveCost)}</font></td></tr>${
                    activity.attributes.entries.joinToString("") { (attrName, domain) ->
                        val color = SORT_COLORS.getValue(domain.sort::class)
                        val attrNameHtml = """<font point-size="${opts.smallFontSize}"><i>${attrName.escapeHtml()}</i></font>"""
                        val domainSortHtml = """<font point-size="${opts.smallFontSize}" color="${color.toHex()}">${domain.sort.toString().escapeHtml()}</font>"""
                        val domainConstraintsHtml = if (domain.constraints.isEmpty()) "" else """<font point-size="${opts.smallFontSize}">${
                            domain.constraints.joinToString("<br align=\"left\"/>") {
                                exprToString(it).ifBlank { "_" }
                            }
                        }</font>"""
                        val domainDefaultHtml = domain.default?.let { """<font point-size="${opts.smallFontSize}">${it.toString().escapeHtml()}</font>""" } ?: ""
                        val domainEditCostHtml = """<font point-size="${opts.smallFontSize}"><u>EC:</u> ${computeCost(domain.editCost)}</font>"""
                        """<tr><td colspan="2">${attrNameHtml}</td><td colspan="1">${domainSortHtml}</td><td colspan="5">${domainConstraintsHtml}</td><td colspan="2">${domainDefaultHtml}</td><td colspan="2">${domainEditCostHtml}</td></tr>"""
                    }
                }</table>""".safeLabel(textIsHtml = true)
            // With no shape and zero margin, the HTML table itself is the visible node.
            attr.shape = DotNodeShape.NONE
            attr.margin = 0.0
        } else if (constraint != null) {
            // A zero-size invisible point makes the constraint's edges appear to join at a single
            // spot.
            attr.shape = DotNodeShape.POINT
            attr.width = 0.0
            attr.height = 0.0
            attr.style = DotNodeStyle.INVIS.toString()
        } else {
            error("Invalid state")
        }
    }

    /**
     * Sets label, xlabel, arrow ends, colour and style of one edge from this node to `to` for the
     * given constraint. The model parameter is not read here.
     */
    fun decorateEdge(
        model: Model,
        constraint: Constraint,
        to: GraphvizGenNode,
        attr: DotEdgeAttrStmt,
    ) {
        // The label on the edge holds the name of the constraint (with n, if set)
        // and the data constraints of the constraint.
        // Edges leaving a center node get an empty label, and so do edges into a
        // center node from any activity other than the first one of the constraint.
        attr.label = edgeLabel(to, constraint)

        // Unary constraints get a cardinality (or their name) as xlabel
        // and a dashed edge without arrows.
        val (arrowTail, arrowHead, color, style) =
            if (constraint is Constraint.Existence || constraint is Constraint.Participation || constraint is Constraint.Absence || constraint is Constraint.AtMostOne || constraint is Constraint.Exactly || constraint is Constraint.Init || constraint is Constraint.End) {
                // For example, Existence with n=2 gives "2..*", Absence with n=3 gives "0..2",
                // Exactly with n=1 gives "1..1", and Init or End show their name.
                val cardinalityLabel =
                    if (constraint is Constraint.Existence || constraint is Constraint.Participation) {
                        "${constraint.n}..*"
                    } else if (constraint is Constraint.Absence || constraint is Constraint.AtMostOne) {
                        "0..${(constraint.n!! - 1)}"
                    } else if (constraint is Constraint.Exactly) {
                        "${constraint.n}..${constraint.n}"
                    } else {
                        constraint.name
                    }
                // The xlabel is placed beside the edge, so it does not collide with the HTML
                // label.
                attr.xlabel = cardinalityLabel.safeLabel()
                Tuple4(DotArrowType.NONE, DotArrowType.NONE, "black", DotEdgeStyle.DASHED)
            } else if (constraint is Constraint.Choice) {
                // Plain strings are Graphviz arrow names, passed through as written. Combined
                // names such as "dotnormal" stack several arrow shapes.
                Tuple4("ediamond", "ediamond", "black", null)
            } else if (constraint is Constraint.ExclusiveChoice) {
                Tuple4("diamond", "diamond", "black", null)
            } else if (constraint is Constraint.RespondedExistence) {
                Tuple4(DotArrowType.DOT, DotArrowType.NONE, "black", null)
            } else if (constraint is Constraint.Response) {
                Tuple4(DotArrowType.DOT, DotArrowType.NORMAL, "black", null)
            } else if (constraint is Constraint.Precedence) {
                Tuple4(DotArrowType.NONE, "dotnormal", "black", null)
            } else if (constraint is Constraint.AlternateResponse) {
                // A colon-separated colour list makes Graphviz draw parallel lines, so
                // "black:black" draws a double line and three entries draw a triple line.
                Tuple4(DotArrowType.DOT, DotArrowType.NORMAL, "black:black", null)
            } else if (constraint is Constraint.AlternatePrecedence) {
                Tuple4(DotArrowType.NONE, "dotnormal", "black:black", null)
            } else if (constraint is Constraint.ChainResponse) {
                Tuple4(DotArrowType.DOT, DotArrowType.NORMAL, "black:black:black", null)
            } else if (constraint is Constraint.ChainPrecedence) {
                Tuple4(DotArrowType.NONE, "dotnormal", "black:black:black", null)
            } else if (constraint is Constraint.CoExistence) {
                Tuple4(DotArrowType.DOT, DotArrowType.DOT, "black", null)
            } else if (constraint is Constraint.Succession) {
                Tuple4(DotArrowType.DOT, "dotnormal", "black", null)
            } else if (constraint is Constraint.AlternateSuccession) {
                Tuple4(DotArrowType.DOT, "dotnormal", "black:black", null)
            } else if (constraint is Constraint.ChainSuccession) {
                Tuple4(DotArrowType.DOT, "dotnormal", "black:black:black", null)
            } else if (constraint is Constraint.NotCoExistence) {
                Tuple4("dotnoneteetee", "dot", "black", null)
            } else if (constraint is Constraint.NotSuccession) {
                Tuple4("dotnormalteetee", "dot", "black", null)
            } else if (constraint is Constraint.NotChainSuccession) {
                Tuple4("dotnormalteetee", "dot", "black:black:black", null)
            } else {
                // Unmatched constraint types are logged and drawn as a response rather than failing
                // the whole render.
                println("Unknown constraint type for graphviz decorations: $constraint, assuming response")
                Tuple4(DotArrowType.DOT, DotArrowType.NORMAL, "black", null) // Assume response
            }

        // dir=both is needed for Graphviz to render both arrowtail and arrowhead.
        attr.attrs["dir"] = DotDirType.BOTH.toString().safeLabel()
        val isBranchingTo = this.constraint != null
        val isBranchingFrom = to.constraint != null

        // Edges going into a center node get no head, so the target-side marker is only drawn on
        // the final hop to the target activity.
        attr.attrs["arrowhead"] = if (isBranchingFrom) {
            DotArrowType.NONE.toString()
        } else {
            arrowHead.toString()
        }.safeLabel()

        // Edges leaving a center node get no tail, so source-side markers appear only at the
        // source activities.
        attr.attrs["arrowtail"] = if (isBranchingTo) {
            DotArrowType.NONE.toString()
        } else {
            arrowTail.toString()
        }.safeLabel()
        // The constraint's class picks a tint. getValue throws if that class has no entry in
        // CONSTRAINT_COLORS.
        val tint = CONSTRAINT_COLORS.getValue(constraint::class as KClass<Constraint>)
        // Each "black" is replaced by the tint, keeping the line count: "black:black" becomes the
        // tint's hex repeated twice, separated by a colon.
        attr.attrs["color"] = color.replace("black", tint.toHex()).safeLabel()
        // Unary constraints set DASHED, and every other constraint falls back to SOLID.
        attr.attrs["style"] = (style ?: DotEdgeStyle.SOLID).toString().safeLabel()
    }

    /**
     * Builds the HTML label for an edge. Only edges leaving an activity node can be labeled.
     */
    private fun edgeLabel(
        to: GraphvizGenNode,
        constraint: Constraint,
    ) = if (this.constraint == null) {
        // This is an activity node, so we put the constraint name on the label
        // By default, we put all three data constraints on the label
        // However, if this is not the first activity in the constraint, the label should be empty
        val isFirstActivity: Boolean =
            if (to.constraint != null) {
                // Into a center node, only the constraint's first source activity carries the
                // label, so the label appears once even with several sources.
                activity == constraint.act.firstOrNull()
            } else {
                // A direct edge or a self-loop is the only edge for this constraint from this
                // activity, so it always carries the label.
                true
            }
        if (isFirstActivity) {
            // Collect strings
            val fmtName = """${constraint.name}${if (constraint.n != null) "(${constraint.n})" else ""}""".escapeHtml()
            // Activation, target and correlation conditions are each joined with left-aligned line
            // breaks. A list with no text becomes an empty cell instead of an empty font tag.
            val (actC, tgtC, corC) =
                listOf(constraint.actC, constraint.tgtC, constraint.corC).map {
                    it.joinToString("<br align=\"left\"/>") { c -> exprToString(c) }.run {
                        if (isBlank()) {
                            ""
                        } else {
                            """<font point-size="${opts.smallFontSize}">${this}</font>"""
                        }
                    }
                }
            // Empty borderless rows add vertical space, two above the text and one below.
            val emptyRowForPadding = """<tr><td border="0"></td></tr>"""
            """<table border="0" cellborder="1" cellspacing="0">$emptyRowForPadding$emptyRowForPadding<tr><td><b>$fmtName</b></td></tr><tr><td>$actC</td></tr><tr><td>$tgtC</td></tr><tr><td>$corC</td></tr>$emptyRowForPadding</table>""".safeLabel(
                textIsHtml = true,
            )
        } else {
            "".safeLabel()
        }
    } else {
        "".safeLabel()
    }

    /**
     * Without a configured maximum, 9999 is used as the line length for colorized output. Plain
     * output is HTML-escaped text.
     */
    private fun exprToString(expr: KExpr<*>) = if (opts.colorizeConstraints) expr.colorizeKExprHtml(maxLineLength = opts.maxDataConstraintSize ?: 9999) else expr.toString().escapeHtml()

    /**
     * Formats a cost for display. When simplifyCostsUsingTraceAttributes is non-null, only its
     * presence is checked here, not its value.
     */
    private fun computeCost(expr: KExpr<KIntSort>): String =
        if (opts.simplifyCostsUsingTraceAttributes != null) {
            try {
                // The integer cost is converted to a real and divided by 1,000,000,000. For
                // example, 2500000000 is shown as 2.5.
                val userFacingExpr = expr.ctx.mkArithDiv(expr.ctx.mkIntToReal(expr), expr.ctx.mkRealNum(1000000000L))
                // The expression is evaluated with an empty binding map, so a cost that cannot be
                // reduced to a constant this way lands in the catch.
                val evaluatedExpr = userFacingExpr.eval(mapOf())
                val valueAst = EventAttribute.Real.DEFAULT.fromValueExpr(evaluatedExpr)
                valueAst.value.toString()
            } catch (e: Exception) {
                exprToString(expr)
            }
        } else {
            exprToString(expr)
        }
}
