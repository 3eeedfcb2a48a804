package gal.citius.dataawaredeclarealigner.aligner.io.model

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.io.AlignerTrace
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

/**
 * Represents an instance of an [AlignerConstraint] for an [AlignerState]. Calculates activations for the given state, that it then used to calculate
 * the necessary objects (e.g. matched event pairs) for [AlignerExpressions].
 */
data class AlignerConstraintState(
    override val constraint: AlignerConstraint,
    override val state: AlignerState,
) : IAlignerConstraint, IAlignerConstraintState {
    /**
     * Occurrences of the constraint's activation activities as given by [AlignerConstraint.act]. If [AlignerConstraint.act] is empty, this returns a set
     * containing only the current trace alignment [t_a]. See [AlignerConstraintStateActivation].
     */
    override val activations: Set<AlignerConstraintStateActivation> by lazySingle {
        // With no activation activities, one activation with a null event checks the constraint
        // once for the whole trace. Otherwise there is one activation per event whose activity
        // name matches, and activations whose condition can never hold are dropped, so they never
        // count against satisfaction.
        if (act.isEmpty()) setOf(AlignerConstraintStateActivation(this, null))
        else getNameMatches(act).map { AlignerConstraintStateActivation(this, it) }.filter { it.actSat != AlignerState.SatTestResult.NEVER }.toSet()
    }

    /** All events in [state]'s trace that match the constraint's target activities [tgt] (regardless if they have already been selected by a correlation or
     * not). */
    override val allTargetEvents by lazySingle {
        getNameMatches(tgt)
    }

    /** Checks if the constraint is satisfied for the current instance in [state]. */
    override val satisfied by lazySingle {
        // An empty activation set yields true. If no event matches the activation activities, or
        // every match can never activate, the constraint holds vacuously.
        activations.all { it.satisfied }
    }

    /** Returns all events from the current trace alignment [t_a] that match the given list of activities. */
    internal fun getNameMatches(activities: Set<Activity>): Set<AlignerTrace.AlignerEvent> =
        activities.flatMapTo(mutableSetOf()) { a -> state.curTrace.events.filter { it.activity == a.name } }

    // Pass through
    override val aligner by constraint::aligner
    /**
     * These delegates read the wrapped constraint on each access. Because constraint is a val,
     * they always reflect that one instance, never this state.
     */
    override val meta by constraint::meta
    override val actC by constraint::actC
    override val tgtC by constraint::tgtC
    override val corC by constraint::corC
    override fun forState(state: AlignerState) = constraint.forState(state)
    override fun kExprFor(constraints: Set<KExpr<KBoolSort>>, events: Set<AlignerTrace.AlignerEvent>) =
        constraint.kExprFor(constraints, events)

    override fun actCFor(event: AlignerTrace.AlignerEvent) = constraint.actCFor(event)
    override fun tgtCFor(event: AlignerTrace.AlignerEvent) = constraint.tgtCFor(event)
    override fun corCFor(actEv: AlignerTrace.AlignerEvent?, tgtEv: AlignerTrace.AlignerEvent) = constraint.corCFor(actEv, tgtEv)
    override val n by constraint::n
    override val act by constraint::act
    override val tgt by constraint::tgt
    override val ctx by constraint::ctx
    override val allActivities by constraint::allActivities
    override val name by constraint::name
    override val simplified by constraint::simplified
    override fun checkReferencesValid(allowAnyTraceReference: Boolean) = constraint.checkReferencesValid(allowAnyTraceReference)
    override fun toPrettyString() = constraint.toPrettyString()
    override fun toHtmlString(id: Long?, onlyName: Boolean) = constraint.toHtmlString(id, onlyName)
    /**
     * This returns a copy of the constraint, not of this state. The data-class copy(constraint,
     * state) is a separate overload.
     */
    override fun copy(newArgs: Map<String, Any?>) = constraint.copy(newArgs)
    override val tgtKind by constraint::tgtKind
    override val tgtDir by constraint::tgtDir
    override val tgtCount by constraint::tgtCount
    // /Pass through
}
