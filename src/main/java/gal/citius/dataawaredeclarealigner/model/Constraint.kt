package gal.citius.dataawaredeclarealigner.model

import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.checkReferencesValid
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Represents a constraint in the model.
 */
sealed interface Constraint {

    val n: Int? get() = null

    val act: Set<Activity> get() = emptySet()
    val tgt: Set<Activity>

    val actC: Set<KExpr<KBoolSort>> get() = emptySet()
    val tgtC: Set<KExpr<KBoolSort>> get() = emptySet()
    val corC: Set<KExpr<KBoolSort>> get() = emptySet()

    val ctx: KContext
        get() {
            // The context comes from the first non-empty collection, in the order act, tgt, actC,
            // tgtC, corC. A constraint with all five empty has no context and throws.
            return act.firstOrNull()?.ctx
                ?: tgt.firstOrNull()?.ctx
                ?: actC.firstOrNull()?.ctx
                ?: tgtC.firstOrNull()?.ctx
                ?: corC.firstOrNull()?.ctx
                ?: throw IllegalStateException("No context found for constraint $this")
        }

    @Suppress("MemberVisibilityCanBePrivate", "CAN_BE_REVAL")
    val allActivities: Set<Activity> get() = act + tgt

    val name get() = this::class.simpleName!!

    val simplified: Constraint? get() = null

    fun checkReferencesValid(
        allowAnyTraceReference: Boolean = true,
    ) {
        fun Set<KExpr<KBoolSort>>.checkNameRefs(
            refs: Set<Pair<VariableRef, Boolean>>,
            hint: String,
        ) {
            // Target references are also valid with the "^" namespace suffix.
            val allRefs = refs.flatMap {
                when {
                    // Only target attributes get the extra "^" copy. For example, target activity
                    // B with attribute x allows both B.x and B^.x.
                    !it.second -> listOf(it.first)
                    else -> listOf(it.first, it.first.copy(namespace = it.first.namespace + "^"))
                }
            }.toSet()
            forEach { c -> c.checkReferencesValid(allRefs, allowAnyTraceReference) }
        }

        // Activation conditions may refer only to attributes of activation activities.
        val lhsRefs = act.flatMap { a -> a.attributes.map { VariableRef(a.name, it.key) to false } }.toSet()
        actC.checkNameRefs(lhsRefs, "Activation")

        val rhsRefs = tgt.flatMap { a -> a.attributes.map { VariableRef(a.name, it.key) to true } }.toSet()
        tgtC.checkNameRefs(rhsRefs, "Target")

        // Correlation conditions may refer to both sides, including the "^" forms of target
        // attributes.
        corC.checkNameRefs((lhsRefs + rhsRefs), "Correlation")
    }

    fun toPrettyString(): String = Gv.dropHtml(toHtmlString())

    fun toHtmlString(id: Long? = null, onlyName: Boolean = false): String {
        return buildString {
            append("<b>")
            append(fontColorHtmlFor(name))
            if (n != null) append(n.toString())
            if (id != null) {
                /** The trailing "__" is removed again from the generated HTML. */
                append(fontColorHtmlFor("@" + id + "__").replace("__", ""))
            }
            append("</b>")
            if (!onlyName) {
                val cons = ConstraintConstructorMetadata(this@Constraint::class.constructors)
                // The two activity lists are printed in the order the constructor takes them, not
                // always act before tgt.
                val (lhs, rhs) = (cons.areActAndTgtSwapped).let {
                    when {
                        it -> tgt to act
                        else -> act to tgt
                    }
                }
                append(" [")
                append(lhs.joinToString(", ", prefix = "[", postfix = "]") { it.toHtmlString(null, true) })
                append(", ")
                append(rhs.joinToString(", ", prefix = "[", postfix = "]") { it.toHtmlString(null, true) })
                append("] | ")
                // Activity names written as "&lt;name&gt;" inside conditions are replaced with the
                // rendered activity name.
                val toHtml = { cs: Set<KExpr<KBoolSort>> ->
                    cs.joinToString(" and ") { c ->
                        c.colorizeKExprHtml().let { html ->
                            allActivities.fold(html) { acc, ev -> acc.replace("&lt;${ev.name}&gt;", "&lt;${ev.toHtmlString(null, true)}&gt;") }
                        }
                    }
                }
                val anyC = actC.isNotEmpty() || tgtC.isNotEmpty() || corC.isNotEmpty()
                // Trailing empty condition groups are left out, but an empty group before a
                // non-empty one still prints its separator. With only tgtC set, the output is " |
                // | tgtC | ".
                when {
                    anyC -> {
                        append(toHtml(actC))
                        append(" | ")
                        when {
                            tgtC.isNotEmpty() || corC.isNotEmpty() -> {
                                append(toHtml(tgtC))
                                append(" | ")
                                when {
                                    corC.isNotEmpty() -> {
                                        append(toHtml(corC))
                                        append(" |")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty sets and a null n are dropped so the constructor uses its defaults. Entries in newArgs
     * override current values, and a null entry removes that argument.
     */
    fun copy(newArgs: Map<String, Any?>): Constraint {
        return getConstructorByFuzzyName(this::class.simpleName!!)!!.create(
            (
                mapOf(
                    "n" to n,
                    "tgt" to tgt.takeIf { it.isNotEmpty() },
                    "tgtC" to tgtC.takeIf { it.isNotEmpty() },
                    "act" to act.takeIf { it.isNotEmpty() },
                    "actC" to actC.takeIf { it.isNotEmpty() },
                    "corC" to corC.takeIf { it.isNotEmpty() }
                ) + newArgs
            ).filterValues { it != null }.mapValues { it.value!! }
        )
    }

}
