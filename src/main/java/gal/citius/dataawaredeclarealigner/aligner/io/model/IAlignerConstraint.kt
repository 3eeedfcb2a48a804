/*
 * Wraps a Constraint for the aligner and turns its activation, target and correlation conditions
 * into SMT expressions bound to specific trace events. The plain actC, tgtC and corC getters
 * throw, so callers must use actCFor, tgtCFor or corCFor. Each of these passes through kExprFor,
 * which renames variable references to the ids of the given events.
 */
package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.aligner.Aligner
import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace.AlignerEvent
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.smt.references
import gal.citius.dataawaredeclarealigner.smt.renameConsts
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KSort
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef

interface IAlignerConstraint : Constraint, IAlignerConstraintMeta {
    val aligner: Aligner
    val constraint: Constraint
    val meta: AlignerConstraintMeta

    /**
     * Throwing here forces callers to use the event-bound variants below.
     */
    override val actC: Set<KExpr<KBoolSort>> get() = throw IllegalStateException("You should use actCFor instead.")
    override val tgtC: Set<KExpr<KBoolSort>> get() = throw IllegalStateException("You should use tgtCFor instead.")
    override val corC: Set<KExpr<KBoolSort>> get() = throw IllegalStateException("You should use corCFor instead.")

    fun forState(state: AlignerState): AlignerConstraintState

    /**
     * single throws unless exactly one act or tgt entry has the event's name; if two events
     * produce the same key, the later map in the fold overrides the earlier one.
     */
    fun kExprFor(constraints: Set<KExpr<KBoolSort>>, events: Set<AlignerEvent>): Set<KExpr<KBoolSort>> {
        // Merged renaming map of the activity matching each event, renamed to the event's id
        val allMappings = events.map { ev ->
            (act + tgt).single { it.name == ev.name }.renamedMappings(ev.nameWithId)
        }.fold(mapOf<String, Pair<VariableRef, KSort>>()) { a, b -> a + b }

        // Renaming refs in constraints
        val res = constraints.mapTo(mutableSetOf()) { it.renameConsts(allMappings) }

        // Debug check: every remaining reference must belong to one of the given events
        if (aligner.debugChecks)
            for (expr in res) {
                val refs = expr.references.toMutableSet()
                // A reference with a null namespace fails on !! with a NullPointerException before
                // the require message can be reported.
                refs.removeIf { ref -> events.map { it.nameWithId }.contains(ref.namespace!!) }

                require(refs.isEmpty()) { "Extra unexpected references in $expr: $refs" }
            }

        return res
    }

    fun actCFor(event: AlignerEvent): Set<KExpr<KBoolSort>> {
        return kExprFor(constraint.actC, setOf(event))
    }
    fun tgtCFor(event: AlignerEvent): Set<KExpr<KBoolSort>> {
        return kExprFor(constraint.tgtC, setOf(event))
    }
    fun corCFor(actEv: AlignerEvent?, tgtEv: AlignerEvent): Set<KExpr<KBoolSort>> {
        // setOfNotNull drops a null activation, so only the target event's references get renamed.
        return kExprFor(constraint.corC, setOfNotNull(actEv, tgtEv))
    }
}
