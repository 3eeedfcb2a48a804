/*
 * Activity models a named activity whose attributes are data domains and whose log-move and
 * model-move costs are SMT integer expressions. Construction validates every expression's variable
 * references against the refs built from the activity's own attributes. The cost methods bind
 * concrete event and trace attribute values to constant declarations, evaluate a cost expression
 * over them and return the resulting integer as a Long. Rendering extends the IEvent HTML with
 * cost annotations, and renaming moves attribute expressions into a new activity namespace.
 */
package gal.citius.dataawaredeclarealigner.model

import gal.citius.dataawaredeclarealigner.alignment.AlignmentMove
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.IEvent
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.checkReferencesValid
import gal.citius.dataawaredeclarealigner.smt.domain.AsEventAttribute
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import gal.citius.dataawaredeclarealigner.smt.eval
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.ksmt.KContext
import io.ksmt.decl.KDecl
import io.ksmt.expr.KExpr
import io.ksmt.solver.model.KFuncInterp
import io.ksmt.solver.model.KFuncInterpVarsFree
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort

/**
 * An activity which may appear in (or be deleted from) a trace, or originate in a model.
 * It has a [name], and may have [attributes].
 * It also has the [logMoveCost] and [modelMoveCost] expressions, which indicate the cost of whenever a move occurs on the model or log side.
 */
data class Activity(
    val ctx: KContext,
    override val name: String,
    val logMoveCost: KExpr<KIntSort> = ctx.mkIntNum(AlignmentMove.COST_ASYNC),
    val modelMoveCost: KExpr<KIntSort> = ctx.mkIntNum(AlignmentMove.COST_ASYNC),
    internal val attributesRaw: Map<String, DataDomain<KSort>> = emptyMap(),
) : IEvent<DataDomain<KSort>> {

    override val attributes = attributesRaw

    /** All [VariableRef]s for this activity's attributes. */
    val allRefs: MutableSet<VariableRef> by lazySingle { attributes.entries.mapTo(LinkedHashSet()) { (attr, _) -> VariableRef(name, attr) } }

    init {
        // Trace variables are allowed only when this activity's own name lacks the trace prefix.
        // This init has to follow the attributes property, because allRefs reads attributes lazily
        // during the check.
        checkReferencesValid(!name.startsWith(TRACE_NAME_PREFIX))
    }

    internal fun checkReferencesValid(allowAnyTraceVariable: Boolean) {
        logMoveCost.checkReferencesValid(allRefs, allowAnyTraceVariable)
        modelMoveCost.checkReferencesValid(allRefs, allowAnyTraceVariable)
        attributesRaw.entries.forEach { (attr, expr) ->
            val varRef = VariableRef(name, attr)
            // This runs only when JVM assertions are enabled. It requires that building a
            // VariableRef leaves the attribute name unchanged.
            assert(attr == varRef.name) { "You are using unsafe attribute name characters: $attr (fixed: ${varRef.name})" /* not sure if graphviz escapes special chars and color strings are affected? */ }
            expr.checkReferencesValid(varRef, allRefs, allowAnyTraceVariable)
        }
    }

    fun toPrettyString(id: Long? = null) = Gv.dropHtml(super.toHtmlString(id, true))
    fun toHtmlString(id: Long? = null, onlyName: Boolean = false, printAttributes: Boolean = true): String {
        val builder = StringBuilder()
        // only forward params that make sense
        builder.append(super.toHtmlString(id, !onlyName && printAttributes && attributesRaw.any { it.key != "concept:name" }))
        if (!onlyName) {
            // A cost is shown, for example as <LM:expr>, only when it differs from the default
            // constant built from COST_ASYNC.
            if (logMoveCost != ctx.mkIntNum(AlignmentMove.COST_ASYNC)) builder.append(
                "${Gv.escapeHtml("<")}LM:" + logMoveCost.colorizeKExprHtml() + Gv.escapeHtml(">")
            )
            if (modelMoveCost != ctx.mkIntNum(AlignmentMove.COST_ASYNC)) builder.append(
                "${Gv.escapeHtml("<")}MM:" + modelMoveCost.colorizeKExprHtml() + Gv.escapeHtml(">")
            )
        }
        return builder.toString()
    }
    override fun toString() = toPrettyString()

    fun renamed(newName: String): Activity {
        val allRenames = renamedMappings(newName)
        // Only attribute domain expressions are rewritten. The copy keeps logMoveCost and
        // modelMoveCost unchanged.
        return this.copy(name = newName, attributesRaw = attributesRaw.mapValues { (_, expr) -> expr.renameConsts(allRenames) })
    }
    /**
     * For example, an activity A with attribute x renamed to B maps the canonical string of ref
     * (A, x) to the pair of ref (B, x) and the attribute's sort.
     */
    fun renamedMappings(newName: String) = attributes.entries.associate { (k, v) -> VariableRef(name, k).canonicalString() to (VariableRef(newName, k) to v.sort) }

    @Suppress("UNCHECKED_CAST")
    private fun evalExprValues(values: Map<String, EventAttribute<*, *>>?, traceValues: Map<String, AsEventAttribute<*, *>>?): Map<KDecl<*>, KFuncInterp<*>> =
        sequenceOf(
            (values?.asSequence() ?: emptySequence()).map { Triple(name, it.key, it.value.attr) },
            (traceValues?.asSequence() ?: emptySequence()).map { (k, attr) -> Triple(TRACE_NAME_PREFIX, k, attr.attr) }
        ).flatten()
            .associate { (ns, attr, aValue) ->
                val contExpr = VariableRef(ns, attr).toExpr(aValue.sort(ctx))
                // Each value becomes a zero-argument interpretation of its constant. Event values
                // use the activity name as namespace and trace values use TRACE_NAME_PREFIX. A
                // null map contributes no bindings.
                contExpr.decl to KFuncInterpVarsFree(contExpr.decl, emptyList(), aValue.toSmtValue(ctx) as KExpr<KSort>)
            }

    /**
     * A null event binds only trace attributes. The expression must evaluate to an integer, or the
     * cast fails.
     */
    @Suppress("UNCHECKED_CAST")
    fun logMoveCostFor(event: IEvent<EventAttribute<*, *>>?, trace: RawTrace<*, *>) =
        (EventAttribute.fromValueExpr<EventAttribute.Integer>(logMoveCost.eval(evalExprValues(event?.attributes, trace.attributes as Map<String, AsEventAttribute<*, *>>))) as EventAttribute.Integer).value.toLong()

    @Suppress("UNCHECKED_CAST")
    fun modelMoveCostFor(event: IEvent<EventAttribute<*, *>>?, trace: RawTrace<*, *>) =
        (EventAttribute.fromValueExpr<EventAttribute.Integer>(modelMoveCost.eval(evalExprValues(event?.attributes, trace.attributes as Map<String, AsEventAttribute<*, *>>))) as EventAttribute.Integer).value.toLong()

    /**
     * The log value is bound under attrName and the model value under attrName plus the target
     * suffix, so editCost can compare both. This throws if the attribute does not exist.
     */
    @Suppress("UNCHECKED_CAST")
    fun editCostFor(attrName: String, logValue: EventAttribute<*, *>, modelValue: EventAttribute<*, *>, trace: RawTrace<*, *>) =
        EventAttribute.Integer.DEFAULT.fromValueExpr(
            attr(attrName)!!.editCost.eval(evalExprValues(
                mapOf(attrName to logValue, attrName + ACTIVITY_NAME_TARGET_OPT_SUFFIX to modelValue), trace.attributes as Map<String, AsEventAttribute<*, *>>))
        ).value.toLong()

    companion object {
        // This is the namespace for trace-level variables in cost expressions. Activity names
        // starting with it may not use arbitrary trace variables.
        const val TRACE_NAME_PREFIX = "__trace__|"
        const val ACTIVITY_NAME_TARGET_OPT_SUFFIX = "^"
    }
}
