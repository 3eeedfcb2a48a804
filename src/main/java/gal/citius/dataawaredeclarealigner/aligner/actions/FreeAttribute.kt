/*
 * Offers a repair action that replaces one attribute value of a trace event with the data
 * constraints that value must meet. Instances come only from the companion's from functions. The
 * per-target overload gathers, for each single-valued attribute that the event's activity
 * declares, the constraint-activation expressions that reference it, and can negate them. The
 * outer overload runs that overload once per target, takes the cartesian product of the results
 * and merges each combination into one action. The resulting action is costed through the
 * activity's edit cost and applied by building a new trace state.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGen
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGenCSA
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.smt.domain.AsEventAttribute
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomainSingle
import gal.citius.dataawaredeclarealigner.smt.references
import gal.citius.dataawaredeclarealigner.util.algorithms.cartesianProduct
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv

import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * The constructor is private, so every instance is built through the companion's from functions.
 */
data class FreeAttribute private constructor(
    val ev: AlignerEvent,
    val attrName: String,
    val controlFlowConstraints: Set<ControlFlowGen>,
    val dataConstraints: Set<KExpr<KBoolSort>>
) : RepairAction {

    /**
     * The event's current attribute value is passed as both the old and the new value, so the cost
     * depends on the activity's edit cost for that attribute in the current trace.
     */
    override fun cost(state: AlignerState): Long {
        return state.model.activityByName(ev.activity)!!.editCostFor(
            attrName,
            (ev.attr(attrName)!! as AsEventAttribute<*, *>).attr,
            (ev.attr(attrName)!! as AsEventAttribute<*, *>).attr,
            state.curTrace
        )
    }

    /**
     * The input state is left as is; a copy gets the trace with the attribute freed, and
     * debugChecks decides whether the trace runs its checks.
     */
    override fun applyToInternal(state: AlignerState): AlignerState {
        return state.copy(
            curTrace = state.curTrace.freeAttribute(
                event = ev,
                controlFlowConstraints = controlFlowConstraints,
                attrName = attrName,
                dataConstraints = dataConstraints,
                check = state.aligner.debugChecks
            )
        )
    }

    /**
     * Builds an HTML label. The control-flow part appears only when at least one constraint's meta
     * is non-empty. In the data-constraint part, each placeholder of the form <nameWithId> is
     * replaced by that event's HTML.
     */
    override fun toHtmlString(state: AlignerState): String {
        return "${"FreeAttribute".fontColorHtmlFor()}${Gv.escapeHtml("(")}${ev.toHtmlString(false)}${(
                "".takeIf { controlFlowConstraints.map { it.meta(state) }.sumOf { it.size } == 0 }
                    ?: (Gv.escapeHtml(", ") + controlFlowConstraints.map { it.toHtmlString(state) }
                        .joinToString(Gv.escapeHtml("<br align=\"left\"/>")) {
                            it
                        }))}${"".takeIf { dataConstraints.isEmpty() } ?: (Gv.escapeHtml(", [a: ") + Gv.escapeHtml(attrName).fontColorHtmlFor() + Gv.escapeHtml("] ") + dataConstraints.map { expr ->
            var baseHtml = expr.colorizeKExprHtml()
            state.curTrace.events.forEach { ev ->
                baseHtml = baseHtml.replace("&lt;${ev.nameWithId}&gt;", "&lt;${ev.toHtmlString(false)}&gt;")
            }
            baseHtml
        }.joinToString(Gv.escapeHtml(" and ")) { it })}${Gv.escapeHtml(")")}".parenthesisToIndentedNewlineStringHtml()
    }

    companion object {
        fun from(
            csa: AlignerConstraintStateActivation,
            ev: AlignerEvent,
            negateExpr: Boolean,
            cfTargets: Set<AlignerEvent>
        ): List<FreeAttribute> {
            val cfg = cfTargets.mapTo(mutableSetOf()) {
                ControlFlowGenCSA(
                    csa,
                    it.id
                )
            }
            val check = csa.state.aligner.debugChecks
            val activity = csa.state.model.activityByName(ev.activity)!!
            // When ev is the activation itself, every target in tgtsAndSat is handled; otherwise
            // only ev is handled as its own target.
            val tgtToHandle = if (csa.activation == ev) {
                csa.tgtsAndSat.map { it.first }
            } else {
                listOf(ev)
            }
            // One candidate per target combination, merging the data constraints of all targets
            return tgtToHandle.map {
                from(
                    csa,
                    ev,
                    it,
                    activity,
                    negateExpr,
                    cfg
                )
            }.asSequence().map { it.asSequence() }.cartesianProduct()
                .mapNotNull {
                    // A combination with no elements yields no action.
                    val f = it.firstOrNull() ?: return@mapNotNull null
                    val de = mutableSetOf<KExpr<KBoolSort>>()
                    it.forEach { fa ->
                        if (check) {
                            require(fa.ev == f.ev) { "All free attributes must be for the same event." }
                            require(fa.attrName == f.attrName) { "All free attributes must be for the same attribute." }
                            // These consistency checks run only when debugChecks is on, and they
                            // compare every element with the first one.
                            require(fa.cost(csa.state) == f.cost(csa.state)) { "All free attributes must have the same cost." }
                        }
                        de += fa.dataConstraints
                    }
                    // The merged action keeps the event and attribute of the first candidate and
                    // the shared cfg, and it takes the union of all data constraints.
                    FreeAttribute(
                        ev = f.ev,
                        attrName = f.attrName,
                        controlFlowConstraints = cfg,
                        dataConstraints = de.toSet()
                    )
                }.toList()
        }

        fun from(
            csa: AlignerConstraintStateActivation,
            ev: AlignerEvent,
            tgt: AlignerEvent,
            activity: Activity,
            negateExpr: Boolean,
            cfg: Set<ControlFlowGenCSA>
        ): List<FreeAttribute> {
            // Maps each variable reference to the expressions that use it, so an expression that
            // references two attributes is listed under both.
            val exprs = (if (csa.activation == tgt) {
                csa.actCFor(ev)
            } else {
                csa.exprForTgt(tgt)
            }).flatMap {
                it.references.map { r -> r to it }
            }.groupBy({ it.first }, { it.second })
            // An attribute is kept only when its domain is DataDomainSingle, its activity declares
            // it, and at least one expression references it.
            return ev.attributes.filter { (attrName, attr) ->
                return@filter attr is DataDomainSingle<*, *> && attrName in activity.attributesRaw && ev.attrVarRef(attrName) in exprs
            }.map { (attrName, _) ->
                FreeAttribute(
                    ev = ev,
                    attrName = attrName,
                    controlFlowConstraints = cfg,
                    dataConstraints = exprs[ev.attrVarRef(attrName)]!!.toSet().let {
                        if (negateExpr) {
                            // With negation the expressions fold into a single constraint: for e1
                            // and e2 this gives not(e1 and e2), not (not e1) and (not e2).
                            setOf(csa.ctx.mkNot(csa.ctx.mkAnd(it.toList())))
                        } else {
                            it
                        }
                    }
                )
            }
        }
    }
}
