/*
 * Models process constraints as immutable values: sets of activation and target activities plus
 * KSMT boolean conditions on activation, target and correlation data. Each concrete type checks,
 * when it is built, that its conditions refer only to attributes of its own activities. Shared
 * default members derive the solver context, render the constraint as HTML or plain text, and
 * rebuild it with changed arguments. A few classes wrap another constraint by delegation and
 * expose it as their simplified form. The companion finds the nested constraint classes by
 * reflection, matches a class by approximate name, and calls the constructor whose parameter names
 * and types best fit a map of named arguments; copy and allInstances both build instances this
 * way.
 */
package gal.citius.dataawaredeclarealigner.model

import com.github.h0tk3y.betterParse.utils.Tuple4
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.checkReferencesValid
import gal.citius.dataawaredeclarealigner.util.algorithms.FuzzyMatcher
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.isSubclassOf

/**
 * Represents a constraint in the model.
 */
interface Constraint {

    /**
     * Occurrence count for the counting constraints; null means the constraint has no count, and
     * toHtmlString then prints nothing after the name.
     */
    val n: Int? get() = null

    /**
     * Activation activities; constraints over a single activity set leave this empty and override
     * only tgt.
     */
    val act: Set<Activity> get() = emptySet()
    val tgt: Set<Activity>

    /**
     * Conditions on activation events, target events and the correlation between them; an empty
     * set means no condition of that kind.
     */
    val actC: Set<KExpr<KBoolSort>> get() = emptySet()
    val tgtC: Set<KExpr<KBoolSort>> get() = emptySet()
    val corC: Set<KExpr<KBoolSort>> get() = emptySet()

    /**
     * Borrowed from the first element found, checking act, tgt, actC, tgtC and corC in that order.
     * A constraint whose five sets are all empty has no context and throws IllegalStateException.
     * The Choice secondary constructor relies on this to build disjunctions from the first
     * activity.
     */
    val ctx: KContext
        get() {
            return act.firstOrNull()?.ctx
                ?: tgt.firstOrNull()?.ctx
                ?: actC.firstOrNull()?.ctx
                ?: tgtC.firstOrNull()?.ctx
                ?: corC.firstOrNull()?.ctx
                ?: throw IllegalStateException("No context found for constraint $this")
        }

    /**
     * Union of activations and targets; toHtmlString uses it to find the activity names to restyle
     * inside condition text.
     */
    @Suppress("MemberVisibilityCanBePrivate", "CAN_BE_REVAL")
    val allActivities: Set<Activity> get() = act + tgt

    /**
     * Kotlin simple class name, used as the rendered label and as the lookup key in copy; the !!
     * fails for classes without a simple name, such as anonymous ones.
     */
    val name get() = this::class.simpleName!!

    /**
     * An equivalent constraint of a more basic type, or null when this one is already basic;
     * allInstances leaves out classes whose sample returns non-null here.
     */
    val simplified: Constraint? get() = null

    /**
     * Checks every condition set against the attributes of the activities it may refer to, and
     * passes the flag unchanged to the expression-level check. Each constraint's init block calls
     * this, so the check runs whenever a constraint is built.
     */
    fun checkReferencesValid(
        allowAnyTraceReference: Boolean = true,
    ) {
        // Runs the expression-level reference check on each condition of the receiver set; in
        // refs, a true flag marks a target reference.
        fun Set<KExpr<KBoolSort>>.checkNameRefs(
            refs: Set<Pair<VariableRef, Boolean>>,
            hint: String,
        ) {
            // Target references are also valid with the "^" namespace suffix.
            val allRefs = refs.flatMap {
                // Pairs flagged false contribute one reference and pairs flagged true contribute
                // two. So n activation attributes and m target attributes give n + 2m allowed
                // references for correlation conditions.
                when {
                    !it.second -> listOf(it.first)
                    else -> listOf(it.first, it.first.copy(namespace = it.first.namespace + "^"))
                }
            }.toSet()
            // Every condition in the set is checked against the same allowed set, which is built
            // once before the loop.
            forEach { c -> c.checkReferencesValid(allRefs, allowAnyTraceReference) }
        }

        // One reference per attribute key of each activation activity, built from the activity
        // name and the key.
        val lhsRefs = act.flatMap { a -> a.attributes.map { VariableRef(a.name, it.key) to false } }.toSet()
        actC.checkNameRefs(lhsRefs, "Activation")

        // Flagged true so that each target reference also gets the suffixed variant.
        val rhsRefs = tgt.flatMap { a -> a.attributes.map { VariableRef(a.name, it.key) to true } }.toSet()
        tgtC.checkNameRefs(rhsRefs, "Target")

        // Correlation conditions may use attributes from both sides.
        corC.checkNameRefs((lhsRefs + rhsRefs), "Correlation")
    }

    /**
     * Plain-text form: the HTML rendering with its markup removed by the Gv helper.
     */
    fun toPrettyString(): String = Gv.dropHtml(toHtmlString())

    /**
     * Builds a bold, colored label from the name, the count and the optional id. Unless onlyName
     * is set, it then appends the two activity lists and the condition sections, separated by " |
     * ".
     */
    fun toHtmlString(id: Long? = null, onlyName: Boolean = false): String {
        return buildString {
            append("<b>")
            append(name.fontColorHtmlFor())
            // The count follows the name with no separator, so Existence with n = 2 renders as
            // Existence2.
            if (n != null) append(n.toString())
            if (id != null) {
                /** The trailing "__" is removed again from the generated HTML. */
                append(("@" + id + "__").fontColorHtmlFor().replace("__", ""))
            }
            append("</b>")
            if (!onlyName) {
                // Reflects over the concrete class's constructors only to learn whether the first
                // constructor declares tgt before act.
                val cons = ConstraintConstructorMetadata<Constraint>(this@Constraint::class.constructors)
                // Lists print in constructor order, so classes that declare tgt first, such as
                // Precedence, show their targets on the left.
                val (lhs, rhs) = (cons.areActAndTgtSwapped).let {
                    when {
                        it -> tgt to act
                        else -> act to tgt
                    }
                }
                append(" [")
                // Activities inside the lists are rendered by name only.
                append(lhs.joinToString(", ", prefix = "[", postfix = "]") { it.toHtmlString(null, onlyName = true) })
                append(", ")
                append(rhs.joinToString(", ", prefix = "[", postfix = "]") { it.toHtmlString(null, onlyName = true) })
                append("] | ")
                // Activity names written as "&lt;name&gt;" inside conditions are replaced with the
                // rendered activity name.
                val toHtml = { cs: Set<KExpr<KBoolSort>> ->
                    cs.joinToString(" and ") { c ->
                        c.colorizeKExprHtml().let { html ->
                            allActivities.fold(html) { acc, ev -> acc.replace("&lt;${ev.name}&gt;", "&lt;${ev.toHtmlString(null, onlyName = true)}&gt;") }
                        }
                    }
                }
                // A later section is written only when it or a section after it is non-empty,
                // while empty earlier sections still print as blanks, so each section keeps its
                // position. With only corC set, the output ends with "] |  |  | ", then the
                // correlation text and " |".
                val anyC = actC.isNotEmpty() || tgtC.isNotEmpty() || corC.isNotEmpty()
                when {
                    anyC -> {
                        append(toHtml(actC))
                        append(" | ")
                        when {
                            // The target section and its separator appear when targets or
                            // correlations exist; the correlation section appears only for a
                            // non-empty corC.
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
     * Rebuilds this constraint with some named arguments replaced. The current values form the
     * base map, with empty sets turned to null; newArgs then override them, and null entries are
     * dropped before the matched class's create picks a constructor. Dropped entries fall back to
     * constructor defaults, and a null value in newArgs removes that key. Example: copy(mapOf("n"
     * to 3)) on Existence(1, {A}) passes n = 3 and tgt = {A} only, so tgtC takes its default. The
     * !! throws if no class name scores high enough.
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

    /**
     * Existence constraint with [n] occurrences of [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Existence(
        override val n: Int = 1,
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        /**
         * Runs after the constructor properties are assigned, so the reference check sees the
         * final sets.
         */
        init {
            checkReferencesValid(true)
        }

        /**
         * Single-activity form with the count fixed at 1.
         */
        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(1, setOf(tgt), tgtC)
    }

    /**
     * Absence of [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Absence(
        override val n: Int = 1,
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        /**
         * Single-activity form; the count stays 1 unless the primary constructor is used.
         */
        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(1, setOf(tgt), tgtC)
    }

    /**
     * Exactly [n] occurrences of [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Exactly(
        override val n: Int,
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        /**
         * Unlike Existence and Absence, the count must always be given here.
         */
        constructor(n: Int, tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(n, setOf(tgt), tgtC)
    }

    /**
     * Init constraint - the trace needs to start with [tgt] activity that may also satisfy [tgtC] condition.
     */
    data class Init(
        override val tgt: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        init {
            checkReferencesValid(true)
        }

        /**
         * Wraps one activity into the target set.
         */
        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = setOf()) : this(setOf(tgt), tgtC)
    }

    /**
     * End(a).
     */
    data class End(override val tgt: Set<Activity>, override val tgtC: Set<KExpr<KBoolSort>> = emptySet()) : Constraint {

        /**
         * Secondary constructors delegate to the primary one, so the init block below still runs
         * before this body.
         */
        constructor(tgt: Activity, tgtC: Set<KExpr<KBoolSort>> = emptySet()) : this(setOf(tgt), tgtC)

        init {
            checkReferencesValid(true)
        }

    }

    /**
     * Choice(OR(a[i], b[j])).
     */
    data class Choice(
        override val tgt: Set<Activity>,
        override val tgtC: MutableSet<KExpr<KBoolSort>> = mutableSetOf()
    ) : Constraint { // CHOICE

        /**
         * The given mutable set itself becomes tgtC.
         */
        constructor(tgt: Activity, tgtC: MutableSet<KExpr<KBoolSort>> = mutableSetOf()) : this(setOf(tgt), tgtC)

        /**
         * Merges both activity sets into tgt. It then adds one disjunction for each pair of an
         * activation condition and a target condition: 2 activation and 3 target conditions give 6
         * conditions, and if either set is empty, none are added.
         */
        constructor(
            act: Set<Activity>, tgt: Set<Activity>, actC: Set<KExpr<KBoolSort>> = emptySet(), tgtC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(act + tgt) {
            // tgtC is still the empty mutable default at this point, because the delegation call
            // passes only the activities; ctx comes from the first activity, so at least one
            // activity must be given.
            for (c in actC)
                for (d in tgtC)
                    this.tgtC.add(ctx.mkOr(c, d))
            // The init block ran before the disjunctions existed, so the check is repeated to
            // cover them.
            checkReferencesValid(true)
        }

        /**
         * Reference check for the primary constructor.
         */
        init {
            checkReferencesValid(true)
        }

    }

    /**
     * ExclusiveChoice(Choice(l[i], r[j]), Choice(OR(l[i], r[j]), NOT(OR(l[i], r[j])))).
     */
    data class ExclusiveChoice(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {

        /**
         * Single-activity form that keeps all three condition sets.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)

        /**
         * Activation conditions are checked against act attributes, target conditions against tgt
         * attributes, and correlation conditions against both.
         */
        init {
            checkReferencesValid(true)
        }

    }

    // Constraint types RespondedExistence and Response. Each type stores its activity sets
    // and checks its references when it is created.
        data class RespondedExistence(
            override val act: Set<Activity>,
            override val tgt: Set<Activity>,
            override val actC: Set<KExpr<KBoolSort>> = setOf(),
            override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
            override val corC: Set<KExpr<KBoolSort>> = setOf(),
        ) : Constraint {
            /**
             * Checks the references as soon as the sets are assigned.
             */
            init {
                checkReferencesValid(true)
            }

            /**
             * Wraps each single activity into a one-element set.
             */
            constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()): this(setOf(act), setOf(tgt), actC, tgtC, corC)
        }

        data class Response(
            override val act: Set<Activity>,
            override val tgt: Set<Activity>,
            override val actC: Set<KExpr<KBoolSort>> = setOf(),
            override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
            override val corC: Set<KExpr<KBoolSort>> = setOf(),
        ) : Constraint {
            /**
             * Same reference check as RespondedExistence.
             */
            init {
                checkReferencesValid(true)
            }

            /**
             * Single-activity form with the same parameter order as the primary constructor.
             */
            constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()): this(setOf(act), setOf(tgt), actC, tgtC, corC)
        }

    /**
     * This constraint enforces that some activity in tgt must precede the occurrence of any of the activities
     * in act. This implies that activities in act must not occur before activities in tgt.
     */
    data class Precedence(
        override val tgt: Set<Activity>,
        override val act: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * The parameter order does not matter for the check, which reads the act and tgt
         * properties by name.
         */
        init {
            checkReferencesValid(true)
        }

        /**
         * Argument order mirrors the primary constructor: target first, then activation, for both
         * the activities and their conditions.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(
            setOf(tgt),
            setOf(act),
            tgtC,
            actC,
            corC
        )
    }

    /**
     * This constraint enforces that after an activity from act occurs, an activity from tgt must occur.
     * It also forbids the occurrence of another activity from act before one from tgt occurs.
     */
    data class AlternateResponse(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(true)
        }

        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(
            setOf(act),
            setOf(tgt),
            actC,
            tgtC,
            corC
        )
    }

    /**
     * Declares act before tgt, so toHtmlString does not swap them; the init block and the
     * single-activity constructor follow the Response pattern.
     */
    data class ChainResponse(override val act : Set<Activity>, override val tgt: Set<Activity>, override val actC: Set<KExpr<KBoolSort>> = setOf(), override val tgtC: Set<KExpr<KBoolSort>> = setOf(), override val corC: Set<KExpr<KBoolSort>> = setOf()) : Constraint {
        init { checkReferencesValid(true) }
        constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Like Precedence, declares tgt before act, so toHtmlString prints the targets first; create
     * still matches arguments by name, not by position.
     */
    data class AlternatePrecedence(
        override val tgt: Set<Activity>,
        override val act: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Same reference check as the other constraints.
         */
        init { checkReferencesValid(true) }
        constructor(tgt: Activity, act: Activity, tgtC: Set<KExpr<KBoolSort>> = emptySet(), actC: Set<KExpr<KBoolSort>> = emptySet(), corC: Set<KExpr<KBoolSort>> = emptySet()) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }

    /**
     * Chain precedence constraint.
     *
     * In this pattern, [tgt] must be the immediately preceding event of the activities in [act].
     */
    data class ChainPrecedence(
        override val tgt: Set<Activity>,
        override val act: Set<Activity>,
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {

        /**
         * Named-argument form of the same check; the flag is true as elsewhere.
         */
        init {
            checkReferencesValid(allowAnyTraceReference = true)
        }

        /**
         * Target-first single-activity form, matching the primary constructor's order.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet(),
        ) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }

    /**
     * Co-existence constraint between the activations [act] and the targets [tgt].
     *
     * Note that this constraint does not impose any order relation.
     */
    data class CoExistence(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet(),
    ) : Constraint {

        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(allowAnyTraceReference = true)
        }

        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet(),
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /** Succession constraint between the `act` and `tgt` activities. */
    data class Succession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(true)
        }

        /**
         * Wraps each activity into a set, so the primary constructor's init block checks the
         * references.
         */
        constructor( // Build succession relation on simple activities (each set is 1-element-wide)
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /** Alternate succession constraint between the `act` and `tgt` activities. */
    data class AlternateSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(true)
        }

        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Every occurrence of src is immediately followed by tgt
     * with no other events in between. Every tgt must be immediately preceded by exactly one src
     * @param act source activities
     * @param tgt target activities
     * @param actC source activity data conditions
     * @param tgtC target activity data conditions
     * @param corC correlation data conditions
     */
    data class ChainSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = setOf(),
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
        override val corC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(true)
        }
        /**
         * Single-activity form; conditions are passed through unchanged.
         */
        constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()):
                this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Forbid that both exist
     * @param act first activity
     * @param tgt second activity
     * @param actC first activity data conditions
     * @param tgtC second activity data conditions
     * @param corC correlation data conditions
     */
    data class NotCoExistence(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = setOf(),
        override val tgtC: Set<KExpr<KBoolSort>> = setOf(),
        override val corC: Set<KExpr<KBoolSort>> = setOf(),
    ) : Constraint {
        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(true)
        }
        /**
         * Single-activity form; conditions are passed through unchanged.
         */
        constructor(act: Activity, tgt: Activity, actC: Set<KExpr<KBoolSort>> = setOf(), tgtC: Set<KExpr<KBoolSort>> = setOf(), corC: Set<KExpr<KBoolSort>> = setOf()):
                this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Declares its secondary constructor before init; the order has no effect, because a secondary
     * constructor first delegates to the primary one, which runs the init block.
     */
    data class NotSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)

        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(allowAnyTraceReference = true)
        }
    }
    /**
     * Same layout as NotSuccession: the secondary constructor comes first, the init block after
     * it.
     */
    data class NotChainSuccession(
        override val act: Set<Activity>,
        override val tgt: Set<Activity>,
        override val actC: Set<KExpr<KBoolSort>> = emptySet(),
        override val tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        override val corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint {
        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)

        /**
         * Reference check on the assigned sets.
         */
        init {
            checkReferencesValid(allowAnyTraceReference = true)
        }
    }
    // Same as an Existence constraint with a minimum of one occurrence
    class Participation(
        tgt: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by Existence(1, tgt, tgtC) {
        /**
         * Members not overridden here are forwarded to the Existence delegate built with count 1,
         * whose init block runs the reference check. Here tgt and tgtC read the delegated
         * properties, because the constructor parameters are not stored.
         */
        override val simplified: Constraint get() = Existence(1, tgt, tgtC)
        /**
         * Single-activity form.
         */
        constructor(
            tgt: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), tgtC)
    }
    // Same as an Absence constraint with n = 2, i.e. at most one occurrence
    class AtMostOne(
        tgt: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by Absence(2, tgt, tgtC) {
        /**
         * The delegate and the simplified form are both built with n = 2, so the count read
         * through this class is 2.
         */
        override val simplified: Constraint get() = Absence(2, tgt, tgtC)
        /**
         * Single-activity form.
         */
        constructor(
            tgt: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), tgtC)
    }

    /**
     * Constructs a negation of the [RespondedExistence] constraint.
     *
     * This is equivalent to the [NotCoExistence] constraint.
     *
     * @param act The set of activation activities.
     * @param tgt The set of target activities.
     */
    class NotRespondedExistence constructor(
        act: Set<Activity>,
        tgt: Set<Activity>,
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotCoExistence(act, tgt, actC, tgtC, corC) {
        /**
         * Returns a fresh NotCoExistence with the delegate's field values, which as a data class
         * compares equal to the delegate.
         */
        override val simplified: Constraint get() = NotCoExistence(act, tgt, actC, tgtC, corC)

        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Constructs a negation of the [ChainResponse] constraint.
     *
     * This is equivalent to the [NotChainSuccession] constraint.
     *
     * @param act The set of activation activities.
     * @param tgt The set of target activities.
     */
    class NotChainResponse constructor(
        act: Set<Activity>,
        tgt: Set<Activity>,
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotChainSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * Rebuilt from the delegated properties, so it holds the same values as the delegate.
         */
        override val simplified: Constraint get() = NotChainSuccession(act, tgt, actC, tgtC, corC)

        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Constructs a negation of the [ChainPrecedence] constraint.
     *
     * This is equivalent to the [NotChainSuccession] constraint with the roles of activation and target reversed.
     *
     * @param tgt The set of target activities.
     * @param act The set of activation activities.
     */
    class NotChainPrecedence(
        tgt: Set<Activity>,
        act: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotChainSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * The delegate receives act and tgt positionally into the matching slots, so its act is
         * the act given here, even though this class takes tgt first.
         */
        override val simplified: Constraint get() = NotChainSuccession(act, tgt, actC, tgtC, corC)

        /**
         * Target-first single-activity form, matching the primary constructor.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }

    /**
     * Constructs a negation of the [Response] constraint.
     *
     * This is equivalent to the [NotSuccession] constraint.
     *
     * @param act The set of activation activities.
     * @param tgt The set of target activities.
     */
    class NotResponse constructor(
        act: Set<Activity>,
        tgt: Set<Activity>,
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * Rebuilt from the delegated properties, so it holds the same values as the delegate.
         */
        override val simplified: Constraint get() = NotSuccession(act, tgt, actC, tgtC, corC)

        /**
         * Single-activity form in act, tgt order.
         */
        constructor(
            act: Activity,
            tgt: Activity,
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(act), setOf(tgt), actC, tgtC, corC)
    }

    /**
     * Constructs a negation of the [Precedence] constraint.
     *
     * This is equivalent to the [NotSuccession] constraint with the roles of activation and target reversed.
     *
     * @param tgt The set of target activities.
     * @param act The set of activation activities.
     */
    class NotPrecedence(
        tgt: Set<Activity>,
        act: Set<Activity>,
        tgtC: Set<KExpr<KBoolSort>> = emptySet(),
        actC: Set<KExpr<KBoolSort>> = emptySet(),
        corC: Set<KExpr<KBoolSort>> = emptySet()
    ) : Constraint by NotSuccession(act, tgt, actC, tgtC, corC) {
        /**
         * As in NotChainPrecedence, the act given here stays the delegate's act; only the
         * constructor takes tgt first.
         */
        override val simplified: Constraint get() = NotSuccession(act, tgt, actC, tgtC, corC)

        /**
         * Target-first single-activity form.
         */
        constructor(
            tgt: Activity,
            act: Activity,
            tgtC: Set<KExpr<KBoolSort>> = emptySet(),
            actC: Set<KExpr<KBoolSort>> = emptySet(),
            corC: Set<KExpr<KBoolSort>> = emptySet()
        ) : this(setOf(tgt), setOf(act), tgtC, actC, corC)
    }

    /**
     * Reflection-based registry and factory for the nested constraint classes.
     */
    companion object {
        /**
         * The nested classes of Constraint that implement it. The cast is unchecked but holds
         * because of the filter. A new nested constraint class is picked up automatically by
         * allInstances and by the fuzzy lookup.
         */
        val allClasses: List<KClass<Constraint>> =
            Constraint::class.nestedClasses.filter { it.isSubclassOf(Constraint::class) }
                .map { it as KClass<Constraint> }

        // Builds one sample instance per constraint class; when simplified is set, classes that reduce
        // to a simpler constraint are skipped.
        fun allInstances(ctx: KContext, simplified: Boolean = true): Set<Constraint> {
            // Every class gets the same sample arguments: count 1, activation A, target B and
            // empty conditions, with extra keys ignored so that single-set classes drop act. The
            // LinkedHashSet keeps allClasses order and drops instances that compare equal.
            return allClasses.mapNotNullTo(LinkedHashSet()) {
                val instance = ConstraintConstructorMetadata<Constraint>(it.constructors).create(
                    mapOf("n" to 1,
                        "act" to setOf(Activity(ctx, "A")), "tgt" to setOf(Activity(ctx, "B")),
                        "actC" to emptySet<Any>(), "tgtC" to emptySet<Any>(), "corC" to emptySet<Any>()), true
                )
                // With simplified true, classes whose sample has a simplified form, such as
                // Participation, are left out.
                if (simplified && instance.simplified != null) {
                    null
                } else {
                    instance
                }
            }
        }

        /**
         * Returns the metadata of the class whose simple name best matches name, or null when the
         * best score is below minScore. The first result is an index into the name list, which
         * lines up with allClasses.
         */
        fun getConstructorByFuzzyName(name: String, minScore: Float = 0.8f): ConstraintConstructorMetadata<Constraint>? {
            val ( match, score ) = FuzzyMatcher.match(name, allClasses.map { it.simpleName!! }, true)
            if (score < minScore) {return null}
            return ConstraintConstructorMetadata(allClasses[match].constructors)
        }
        /**
         * Wraps one class's constructors so the best fit for a map of named arguments can be
         * picked and called.
         */
        data class ConstraintConstructorMetadata<out T : Constraint>(val constructors: Collection<KFunction<Constraint>>) {
            /**
             * True when the first constructor has no act parameter, meaning the constraint has
             * targets only.
             */
            fun isAlwaysEnabled(): Boolean = constructors.first().parameters.all { it.name != "act" }

            /**
             * Compares parameter positions in the first constructor. It is true only when both act
             * and tgt exist and act comes later, as in Precedence, where tgt is at 0 and act at 1.
             */
            val areActAndTgtSwapped: Boolean
                get() {
                    val act = constructors.first().parameters.find { it.name == "act" }
                    val tgt = constructors.first().parameters.find { it.name == "tgt" }
                    return (act != null && tgt != null) && (act.index > tgt.index)
                }

            /**
             * Checks every constructor, not just the first.
             */
            val canReceiveN: Boolean
                get() = constructors.any { it.parameters.any { it.name == "n" } }

            /**
             * Scores every constructor against args and calls the best one. It throws
             * IllegalArgumentException if that constructor still has type mismatches, missing
             * required parameters or, unless ignoreExtra is set, unused keys.
             */
            fun create(args: Map<String, Any>, ignoreExtra: Boolean = false): Constraint {
                val candidates = constructors.map { constructor ->
                    val parameters = constructor.parameters
                    // Matching is by parameter name only, so the order of entries in the map is
                    // irrelevant.
                    val matched = parameters
                        .mapNotNull { t -> args[t.name]?.let { t to it } }
                        .toMap()

                    // Only the parameter's class is checked, not its generic arguments: any Set
                    // passes for Set<Activity>, while a Set given for an Activity parameter counts
                    // as mistyped.
                    val mistyped = matched.filterNot { (param, value) ->
                        (param.type.classifier!! as KClass<*>).isInstance(value)
                    }

                    // A parameter counts as missing when it is neither optional nor supplied;
                    // parameters with a default never do.
                    val missing = parameters.filterNot { it.isOptional || it.name in args.keys }

                    // Keys that no parameter of this constructor names.
                    val extra = args.filterKeys { key -> parameters.none { it.name == key } }
                    constructor to Tuple4(matched, mistyped, missing, extra)
                }
                // Prefer the constructor with the fewest type mismatches, missing and extra arguments
                // (extras barely count when ignored), breaking ties by the number of matched arguments.
                val (
                    constructor, best
                ) = candidates.minByOrNull { (_, t) -> (t.t2.size + t.t3.size + (if (ignoreExtra) 0.001 else 1.0) * t.t4.size) * 1e3 - t.t1.size } ?: throw IllegalStateException("No constructor found!")

                // Example with the allInstances arguments for ExclusiveChoice, with ignoreExtra
                // set: the set-based constructor has 5 matches and one extra key (n), scoring
                // 0.001*1000 - 5 = -4. The Activity-based one has 2 mistyped arguments (sets for
                // act and tgt), scoring 2001 - 5 = 1996. The set-based constructor wins and passes
                // this check; on a tie, minByOrNull keeps the first candidate.
                if (best.t2.isNotEmpty()) {
                    throw IllegalArgumentException("Invalid argument types for constraint constructor... ${best.t2.map { it.key.name + "(" + (it.key.type.classifier as KClass<*>).simpleName + ")" + "=" + it.value::class.simpleName }}")
                }
                // Reached only when the best candidate has correct types but lacks required
                // parameters.
                if (best.t3.isNotEmpty()) {
                    throw IllegalArgumentException("Missing arguments for constraint constructor... ${best.t3.map { it.name }}")
                }
                // Extra keys only fail here when ignoreExtra is false, which also gives each extra
                // key full weight in the score above.
                if (!ignoreExtra && best.t4.isNotEmpty()) {
                    throw IllegalArgumentException("Extra or invalid arguments for constraint constructor... ${best.t4.keys}")
                }
                // callBy receives only the matched arguments, so omitted optional parameters take
                // their declared defaults.
                return constructor.callBy(best.t1)
            }
        }
    }
}
