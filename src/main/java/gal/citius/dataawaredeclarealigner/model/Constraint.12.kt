package gal.citius.dataawaredeclarealigner.model

import com.github.h0tk3y.betterParse.utils.Tuple4
import gal.citius.dataawaredeclarealigner.util.algorithms.FuzzyMatcher
import io.ksmt.KContext
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.isSubclassOf

sealed interface Constraint {
    val n: Int

    interface Unary : Constraint {
        val act: Activity

        override fun setSymbolicSolverContext(ctx: KContext)
    }

    interface Binary : Constraint {
        val act: Activity
        val tgt: Activity

        override fun setSymbolicSolverContext(ctx: KContext)
    }

    interface Metric : Constraint

    interface UserGroup : Constraint, Unary {
        override fun setSymbolicSolverContext(ctx: KContext)
    }

    interface ResourceGroup : Constraint, Unary {
        override fun setSymbolicSolverContext(ctx: KContext)
    }

    interface Equational : Constraint {
        val tgtC: Set<Constant>
        override fun setSymbolicSolverContext(ctx: KContext)
    }

    interface Arity : Constraint {
        val actC: Set<Constant>
        val tgtC: Set<Constant>
        val corC: Set<Constant>

        override fun setSymbolicSolverContext(ctx: KContext)
    }

    fun setSymbolicSolverContext(ctx: KContext)
    fun isSatisfy(t: Trace?): Boolean = formula.isTrueIn(t)
    fun isSatisfy(t: TracePrefix?): Boolean = formula.isTrueIn(t)
    val formula: SymbolicSolverExpr
    val simplified: Constraint?
    val params: List<Pair<String, Any?>>?
    fun clone(): Constraint = this

    companion object {
        val allClasses: List<KClass<Constraint>> =
            Constraint::class.nestedClasses.filter { it.isSubclassOf(Constraint::class) }
                .map { it as KClass<Constraint> }

        // Builds one sample instance per constraint class; when simplified is set, classes that reduce
        // to a simpler constraint are skipped.
        fun allInstances(ctx: KContext, simplified: Boolean = true): Set<Constraint> {
            // LinkedHashSet keeps the order of allClasses.
            return allClasses.mapNotNullTo(LinkedHashSet()) {
                val temp = ConstraintConstructorMetadata<Constraint>(it.constructors).create(
                    mapOf("n" to 1,
                        "act" to setOf(Activity(ctx, "A")), "tgt" to setOf(Activity(ctx, "B")),
                        "actC" to emptySet<Any>(), "tgtC" to emptySet<Any>(), "corC" to emptySet<Any>()), true
                )
                if (simplified && temp.simplified != null) {
                    null
                } else {
                    temp
                }
            }
        }

        fun getConstructorByFuzzyName(name: String, minScore: Float = 0.8f): ConstraintConstructorMetadata<Constraint>? {
            // match indexes allClasses, because the names list is built from it in the same order.
            val ( match, score ) = FuzzyMatcher.match(name, allClasses.map { it.simpleName!! }, true)
            // A best match below minScore counts as no match at all.
            if (score < minScore) {return null}
            return ConstraintConstructorMetadata(allClasses[match].constructors)
        }
        data class ConstraintConstructorMetadata<out T : Constraint>(val constructors: Collection<KFunction<Constraint>>) {
            /**
             * Only the first constructor is inspected, and an empty collection throws.
             */
            fun isAlwaysEnabled(): Boolean = constructors.first().parameters.all { it.name != "act" }

            val areActAndTgtSwapped: Boolean
                get() {
                    val act = constructors.first().parameters.find { it.name == "act" }
                    val tgt = constructors.first().parameters.find { it.name == "tgt" }
                    // This is false unless both act and tgt exist and act is declared after tgt.
                    return (act != null && tgt != null) && (act.index > tgt.index)
                }

            val canReceiveN: Boolean
                get() = constructors.any { it.parameters.any { it.name == "n" } }

            fun create(args: Map<String, Any>, ignoreExtra: Boolean = false): Constraint {
                // Each constructor is scored on four groups: matched arguments, wrongly typed
                // ones, missing required ones and keys it has no parameter for. For example, 3
                // matched and nothing else scores -3, and one extra key raises that to 997. With
                // ignoreExtra, 2 matched and 1 extra scores 1 - 2 = -1.
                val t1s = constructors.map { constructor ->
                    val pas = constructor.parameters
                    val params = pas
                        .mapNotNull { t -> args[t.name]?.let { t to it } }
                        .toMap()

                    // isInstance checks only the erased class, so a Set parameter accepts any Set
                    // whatever its elements.
                    val t2 = params.filterNot { (T, V) ->
                        (T.type.classifier!! as KClass<*>).isInstance(V)
                    }

                    // Optional parameters may be absent because callBy then uses their defaults.
                    val t3 = pas.filterNot { it.isOptional || it.name in args.keys }

                    val t4 = args.filterKeys { key -> pas.none { it.name == key } }
                    constructor to Tuple4(params, t2, t3, t4)
                }
                // Prefer the constructor with the fewest type mismatches, missing and extra arguments
                // (extras barely count when ignored), breaking ties by the number of matched arguments.
                val (
                    constructor, t1
                ) = t1s.minByOrNull { (_, t) -> (t.t2.size + t.t3.size + (if (ignoreExtra) 0.001 else 1.0) * t.t4.size) * 1e3 - t.t1.size } ?: throw IllegalStateException("No constructor found!")

                // The lowest-scoring constructor can still have type mismatches, and these are
                // reported before any call is tried.
                if (t1.t2.isNotEmpty()) {
                    throw IllegalArgumentException("Invalid argument types for constraint constructor... ${t1.t2.map { it.key.name + "(" + (it.key.type.classifier as KClass<*>).simpleName + ")" + "=" + it.value::class.simpleName }}")
                }
                if (t1.t3.isNotEmpty()) {
                    throw IllegalArgumentException("Missing arguments for constraint constructor... ${t1.t3.map { it.name }}")
                }
                // Unknown keys are tolerated only when ignoreExtra is set.
                if (!ignoreExtra && t1.t4.isNotEmpty()) {
                    throw IllegalArgumentException("Extra or invalid arguments for constraint constructor... ${t1.t4.keys}")
                }
                return constructor.callBy(t1.t1)
            }
        }
    }
}
