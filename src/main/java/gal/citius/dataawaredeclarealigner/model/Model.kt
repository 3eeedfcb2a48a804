/*
 * Holds a data-aware Declare model made of constraints and the activities they use, and validates
 * it on construction. When no activities are given, they are collected from the constraints. Init
 * requires at least one activity and unique names. Every constraint activity must be one of these
 * exact instances. It then adds the trace activity's references to each activity's mutable
 * reference set, so the activity objects are changed in place. The theories property scans every
 * condition to choose arithmetic theories, and withoutExpressions returns a copy with all data
 * conditions removed.
 */
package gal.citius.dataawaredeclarealigner.model

import gal.citius.dataawaredeclarealigner.smt.referencesWithSort
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle
import io.ksmt.KContext
import io.ksmt.solver.KTheory
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KRealSort

data class Model(val constraints: Set<Constraint>, val activities: Set<Activity> = constraints.flatMap { it.allActivities }.toMutableSet()) {
    // Uses the first activity, so it depends on the non-empty check in init.
    val ctx: KContext get() = activities.first().ctx

    // Joins all attribute constraints and all corC, actC and tgtC conditions into one conjunction
    // and inspects the sorts it references. For example, integer-only attributes give {LIA, NIA},
    // and expressions with no numeric sort give an empty set.
    val theories by lazySingle {
        val allExpr = ctx.mkAnd((activities.flatMap { it.attributesRaw.values.flatMap { it.constraints } } +
                constraints.flatMap { it.corC + it.actC + it.tgtC }))
        val workingSorts = allExpr.referencesWithSort.map { it.second }.toSet()
        val hasInt = workingSorts.any { it is KIntSort }
        val hasReal = workingSorts.any { it is KRealSort }
        setOfNotNull(
            if (hasInt) KTheory.LIA else null,
            if (hasInt) KTheory.NIA else null,
            if (hasReal) KTheory.LRA else null,
            if (hasReal) KTheory.NRA else null,
        )
    }

    // Property initialisers and init run in declaration order, so this is set before init reads
    // it.
    val traceAct: Activity? = findTraceActivity(activities)

    init {
        check(activities.isNotEmpty()) { "Model must have at least one activity" }
        activities.map { it.name }.let { names ->
            check(names.size == names.toSet().size) { "Duplicate activity names: $names" }
        }
        // Uses identity (===), so an equal but separate Activity object fails this check.
        constraints.forEach { c ->
            (c.act.asSequence() + c.tgt.asSequence()).forEach { a ->
                require(activities.any { it === a }) { "Constraint $c activity $a not found in model ($activities): must be aliased" }
            }
        }

        traceAct?.also {
            // Requires the exact prefix, although findTraceActivity matches any name starting with
            // it.
            check(it.name == Activity.TRACE_NAME_PREFIX) { "Invalid trace activity name: ${it.name}" }
            // The trace activity's references are visible from every activity
            activities.forEach { act ->
                act.allRefs.addAll(it.allRefs)
            }
        }

        // Runs after the trace references are merged, so references to trace attributes can
        // resolve.
        activities.forEach { it.checkReferencesValid(allowAnyTraceVariable = false) }
        constraints.forEach { it.checkReferencesValid(allowAnyTraceReference = false) }
    }

    fun activityByName(name: String): Activity? {
        return activities.find { it.name == name }
    }

    fun toPrettyString(multiline: Boolean = false): String {
        return if (!multiline) {
            val constraintsStr = constraints.joinToString { it.toPrettyString() }
            val extraActivitiesStr = activities.joinToString { it.toPrettyString() }
            "Declare(activities=$extraActivitiesStr, constraints=$constraintsStr)"
        } else {
            buildString {
                appendLine(" === Data-aware Declare model with ${activities.size} activities and ${constraints.size} constraints: === ")
                appendLine(" == Activities ==")
                activities.forEach {
                    append(" - ")
                    appendLine(it.toPrettyString())
                }
                appendLine(" == Constraints ==")
                constraints.forEach {
                    append(" - ")
                    appendLine(it.toPrettyString())
                }
            }.removeSuffix("\n")
        }
    }

    internal fun withoutExpressions(): Model {
        val newActivities = activities.map {
            it.copy(attributesRaw = it.attributesRaw.mapValues { (_, v) ->
                v.copy(constraints = emptySet(), expr = null, editCost = ctx.mkIntNum(1_000_000_000L))
            })
        }.toSet()
        // Constraints are rebuilt against the new activity instances, with all conditions dropped
        val newConstraints = constraints.map {
            // Adds only the keys for sides the constraint has, and adds corC only when both act
            // and tgt exist. Lookup by name with single relies on the unique names checked in
            // init.
            it.copy(newArgs = listOfNotNull(
                if(it.act.isNotEmpty()) "act" to it.act.map { a -> newActivities.single { it.name == a.name } }.toSet() else null,
                if(it.act.isNotEmpty()) "actC" to emptySet() else null,
                if(it.tgt.isNotEmpty()) "tgt" to it.tgt.map { a -> newActivities.single { it.name == a.name } }.toSet() else null,
                if(it.tgt.isNotEmpty()) "tgtC" to emptySet() else null,
                if(it.act.isNotEmpty() && it.tgt.isNotEmpty()) "corC" to emptySet() else null,
            ).toMap())
        }.toSet()
        return copy(constraints = newConstraints, activities = newActivities)
    }

    companion object {
        fun findTraceActivity(activities: Set<Activity>): Activity? {
            val all = activities.filter { it.name.startsWith(Activity.TRACE_NAME_PREFIX) }
            // Throws IllegalStateException when two or more names carry the trace prefix.
            check(all.size <= 1) { "Multiple trace activities found: $all" }
            return all.firstOrNull()
        }
    }
}
