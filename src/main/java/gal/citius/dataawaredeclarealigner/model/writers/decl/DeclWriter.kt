/*
 * Serialises a Model into decl text, line by line in one StringBuilder. It writes an optional
 * trace line, then activity and bind lines, then one declaration per distinct attribute name, then
 * per-activity cost lines, then one line per constraint. SMT expressions are printed via toSmtLib2
 * with whitespace collapsed and easyXesShortcuts values turned back into their keys.
 */
package gal.citius.dataawaredeclarealigner.model.writers.decl

import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.easyXesShortcuts
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.referencesWithSort
import gal.citius.dataawaredeclarealigner.smt.toSmtLib2
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KRealSort
import java.math.RoundingMode
import kotlin.math.log10

/**
 * Transform a [Model] into a string in the decl format.
 */
fun Model.toDecl(): String {
    val sb = StringBuilder()

    traceAct?.let {
        sb.append("trace ${Gv.safeLabel(it.name)}").append('\n')
    }

    activities.forEach { sb.append("activity ${Gv.safeLabel(it.name)}").append('\n') }

    activities.forEach { activity ->
        sb.append("bind ${Gv.safeLabel(activity.name)}: ${activity.attributesRaw.entries.joinToString(", ") { Gv.safeLabel(it.key) }}")
            .append('\n')
    }
    // Attributes shared by several activities are written once, using the first activity's
    // definition for that key.
    activities.flatMap { it.attributesRaw.entries }.distinctBy { it.key }.forEach {
        val attrName = it.key
        val attr = it.value
        sb.append(Gv.safeLabel(attrName) + ": ")
        when (attr.sort) {
            is KBoolSort -> sb.append("bool")
            is KIntSort -> sb.append("int")
            is KRealSort -> sb.append("real")
            else -> error("Unsupported attribute sort: ${attr.sort}")
        }
        val attrRelatedVars = (attr.constraints.flatMap { it.referencesWithSort } + attr.editCost.referencesWithSort)
            .plus(attr.default?.referencesWithSort ?: setOf())
            .associate { it.first.canonicalString() to (it.first.copy(namespace = if (it.first.namespace == Activity.TRACE_NAME_PREFIX && it.first.name != attrName) it.first.namespace else null) to it.second) }
        fun String.replaceRelated(): String {
            var res = this
            // First unquotes the SMT-LIB2 |...| form of each symbol, then swaps the canonical
            // string for the bare name or canonical form chosen above.
            attrRelatedVars.forEach { (from, to) ->
                // SMT-LIB2 quotes a symbol holding "|" (the trace namespace) as |...\|...|
                res = res.replace("|${from.replace("|", "\\|")}|", from)
                    .replace(from, if(to.first.namespace == null) to.first.name else to.first.canonicalString())
            }
            return res
        }
        // Sections come in a fixed order: constraints, then edit cost, then the default only when
        // present.
        sb.append(" | ${attr.constraints.constrToString(ctx).replaceRelated()} ")
        sb.append(" | ${attr.editCost.constrToStringCost().replaceRelated()} ")
        attr.default?.let { sb.append("| ${it.constrToString().replaceRelated()} ") }
        sb.append('\n')
    }

    // One line per activity with its log move cost and its model move cost.
    activities.forEach { act ->
        sb.append("activityCosts ${Gv.safeLabel(act.name)} | ${act.logMoveCost.constrToStringCost()} | ${act.modelMoveCost.constrToStringCost()} |")
            .append('\n')
    }

    for(constraint in constraints) {
        // Uses the first class in allClasses that matches, and writes its own name: an alias
        // (e.g. NotPrecedence) delegates `name` to the template it wraps. Throws if none matches.
        val constraintClass = Constraint.allClasses.find { it.isInstance(constraint) }!!
        val constructorData = Constraint.Companion.ConstraintConstructorMetadata<Constraint>(constraintClass.constructors)
        sb.append(constraintClass.simpleName)
        // The n value is appended right after the class name, with no separator, when the
        // constructor can receive it.
        if(constructorData.canReceiveN) {
            sb.append(constraint.n.toString())
        }
        (
            if(constructorData.isAlwaysEnabled()) { listOf(constraint.tgt) } else {
                if(constructorData.areActAndTgtSwapped) { listOf(constraint.tgt, constraint.act) }
                else listOf(constraint.act, constraint.tgt)
            }
        ).joinToString(", ", "[", "]") {
            it.joinToString(", ", "[", "]") { act -> Gv.safeLabel(act.name) }
        }.let { sb.append(it) }

        // Condition sections are written only as far as needed. The activation condition is
        // skipped for always-enabled templates. A correlation condition also forces the target
        // section to be written, even when it is empty.
        if(constraint.actC.isNotEmpty() || constraint.tgtC.isNotEmpty() || constraint.corC.isNotEmpty()) {
            if(!constructorData.isAlwaysEnabled()) {
                sb.append(" | ${constraint.actC.constrToString(ctx)}")
            }
            if(constraint.tgtC.isNotEmpty() || constraint.corC.isNotEmpty()) {
                sb.append(" | ${constraint.tgtC.constrToString(ctx)}")
                if(constraint.corC.isNotEmpty()) {
                    sb.append(" | ${constraint.corC.constrToString(ctx)}")
                }
            }
        }
        sb.append(" |").append('\n')
    }

    return sb.toString()
}

private fun KExpr<*>.constrToString(): String {
    return (this.toSmtLib2() ?: toString())
        .replace(Regex("\\s+"), " ")
        .let {
            var newIt = it
            easyXesShortcuts.forEach { (k, v) ->
                newIt = newIt.replace(v, k)
            }
            newIt
        }
}

private fun KExpr<KIntSort>.constrToStringCost(): String {
    try {
        // Exactly 1 prints as "0". Any other value is divided by 1_000_000_000 and rounded
        // half-even to 9 decimals, so 2500000000 gives "2.500000000".
        return ((EventAttribute.fromValueExpr(this, EventAttribute.Integer::class) as EventAttribute.Integer).value
            .let { if (it == 1.toBigInteger()) "0" else it.toBigDecimal().divide(1_000_000_000.toBigDecimal(), log10(1e9).toInt(), RoundingMode.HALF_EVEN).toString() })
    } catch (re: IllegalArgumentException) {
        TODO("Infinite loop?")
    }
}

private fun Collection<KExpr<KBoolSort>>.constrToString(ctx: KContext): String {
    // An empty collection prints as an empty string; otherwise the expressions are joined into one
    // conjunction before printing.
    return if(this.isEmpty()) "" else ctx.mkAnd(this.toList()).constrToString()
}
