/*
 * Turns a raw event trace into SMT form for alignment: each event attribute becomes a data domain
 * whose variables are named after the event's activity and id. Consecutive original events are
 * linked by ControlFlowGenTrace constraints. The trace is immutable: addEvent, addConstraints,
 * removeEvent and freeAttribute each return a modified copy. Callers insert an event first and
 * then attach constraints to the returned event. buildSmt conjoins the trace-level and per-event
 * constraints into one formula, and buildExampleEvent reads concrete values back from a solver
 * model. Events are identified only by name and id, so edited copies still match their earlier
 * versions.
 */
package gal.citius.dataawaredeclarealigner.aligner.io

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGen
import gal.citius.dataawaredeclarealigner.aligner.checks.ControlFlowGenTrace
import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.IEvent
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.references
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomainSingle
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.solver.KModel
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort

/**
 * An [AlignerTrace] is a raw trace with all possible SMT expressions assigned to each event.
 * These expressions contain a set of control-flow expressions and a set of data constraints local to the trace.
 */
data class AlignerTrace(
    val ctx: KContext,
    override val attributes: Map<String, DataDomain<KSort>>,
    override val events: List<AlignerEvent>,
    val traceLastEventId: Long = events.maxOfOrNull { it.id } ?: 0L,
    val nextEventId: Long = traceLastEventId + 1L,
) : RawTrace<AlignerTrace.AlignerEvent, DataDomain<KSort>>(events, attributes) {
    // Builds from a plain trace. For three original events with ids 0..2, traceLastEventId
    // defaults to 2 and nextEventId to 3. An empty trace gets 0 and 1.
    constructor(original: RawTrace<Event, EventAttribute<*, *>>, model: Model)
        : this(model.ctx, buildAttributes(original, model), buildEvents(original, model))

    // Inserted events take ids from nextEventId, which starts above traceLastEventId, so only ids
    // up to traceLastEventId come from the input trace.
    fun isOriginal(event: AlignerEvent): Boolean = event.id <= traceLastEventId

    @Suppress("UNCHECKED_CAST")
    fun addEvent(activity: Activity): Pair<AlignerTrace, AlignerEvent> {
        // For activity "A" with nextEventId 5 this gives "A@5", the same name@id form that
        // nameWithId produces. Each inserted event therefore gets its own SMT variable names.
        val namespace = "${activity.name}${AlignerEvent.ID_SEP}$nextEventId"
        // The activity's attribute domains are renamed into the new namespace. concept:name is
        // fixed to the activity name, and the timestamp is an unconstrained integer.
        val attributes = activity.renamed(namespace).attributesRaw + mapOf(
            // We add the concept:name attribute.
            VariableRef.safeLabel("concept:name") to DataDomainSingle(
                EventAttribute.String(activity.name),
                VariableRef(namespace, "concept:name"),
                ctx
            ) as DataDomain<KSort>,
            // Every activity has a timestamp
            VariableRef.safeLabel("time:timestamp") to DataDomain<KSort>(ctx.intSort),
        )
        // The new event starts with no control-flow or data constraints; callers attach them
        // afterwards through addConstraints.
        val newEvent = AlignerEvent(nextEventId, emptySet(), emptySet(), attributes as Map<String, DataDomain<KSort>>)
        // traceLastEventId stays the same, so the new event is never counted as original. The
        // event is returned too, so the caller can refer to it in later edits.
        return copy(events = events + newEvent, nextEventId = nextEventId + 1L) to newEvent
    }

    /** Adds the given control-flow and data constraints to the given event. */
    fun addConstraints(
        event: AlignerEvent, controlFlowConstraints: Set<ControlFlowGen>,
        attrName: String?, dataConstraints: Set<KExpr<KBoolSort>>, check: Boolean
    ): AlignerTrace {
        // Validation only runs when check is set; otherwise an event that is not in the trace is
        // silently appended.
        if (check) {
            require(events.contains(event)) { "Event to edit $event not found in trace" }
            // attrName must already equal its own safe label, because attributes are keyed by safe
            // labels.
            require(attrName == null || attrName == VariableRef.safeLabel(attrName)) { "Attribute name $attrName is not a valid label" }
        }

        // A non-null attrName attaches the data constraints to that attribute's domain; null
        // attaches them to the event itself.
        if (attrName != null) {
            val attribute = event.attributes[attrName] ?: error("Attribute $attrName not found in event $event")

            val editedEvent = event.copy(
                // Add data constraints to the attribute
                attributes = event.attributes +
                        Pair(attrName, attribute.copy(constraints = attribute.constraints + dataConstraints)),
            )
            // Add control-flow constraints to the event
            val newEvent = editedEvent.copy(controlFlow = event.controlFlow + controlFlowConstraints)
            // The removal matches by nameWithId, and the edited event is appended at the end, so
            // list position does not keep event order after edits.
            return copy(events = events - event + newEvent)
        } else {
            // Add data constraints to the event
            val editedEvent = event.copy(dataConstraints = event.dataConstraints + dataConstraints)
            // Add control-flow constraints to the event
            val newEvent = editedEvent.copy(controlFlow = event.controlFlow + controlFlowConstraints)
            return copy(events = events - event + newEvent)
        }
    }

    /** Removes the given event from the trace, updating the control-flow constraints of the remaining events. */
    fun removeEvent(state: AlignerState, event: AlignerEvent, check: Boolean): AlignerTrace {
        // Each remaining control-flow generator rewrites itself through onRemove. Collecting into
        // a set merges rewrites that turn out equal.
        if (check) require(events.contains(event)) { "Event to remove $event not found in trace" }
        return copy(events = events.filter { it != event }.map { e ->
            e.copy(controlFlow = e.controlFlow.mapTo(mutableSetOf()) { cf ->
                cf.onRemove(state, event)
            })
        })
    }

    // Replaces an attribute's value taken from the trace with a free domain restricted only by the
    // given constraints.
    @Suppress("UNCHECKED_CAST")
    fun freeAttribute(
        event: AlignerEvent, controlFlowConstraints: Set<ControlFlowGen>,
        attrName: String, dataConstraints: Set<KExpr<KBoolSort>>, check: Boolean
    ): AlignerTrace {
        if (check) {
            require(events.contains(event)) { "Event to edit $event not found in trace" }
            require(attrName == VariableRef.safeLabel(attrName)) { "Attribute name $attrName is not a valid label" }
        }

        val attribute = event.attributes[attrName] ?: error("Attribute $attrName not found in event $event")
        // Only single-valued attributes built from trace data can be freed; this check runs even
        // when check is false.
        check(attribute is DataDomainSingle<*, *>) { "Attribute $attrName is not a trace domain" }

        if (check) {
            dataConstraints.forEach {
                // Each constraint must mention this event's own variable for the attribute, which
                // is namespaced by nameWithId.
                require(it.references.contains(event.attrVarRef(attrName))) {
                    "Data constraint $it does not reference the attribute $attrName in event $event"
                }
            }
        }

        // Starts from domainWithoutTraceConstraint and appends the new constraints to its own.
        val newAttribute =
            attribute.domainWithoutTraceConstraint.let { it.copy(constraints = it.constraints + dataConstraints) } as DataDomain<KSort>
        val editedEvent = event.copy(
            controlFlow = event.controlFlow + controlFlowConstraints,
            attributes = event.attributes +
                    Pair(attrName, newAttribute)
        )

        return copy(events = events - event + editedEvent)
    }

    // With cf false the control-flow constraints are left out and only data constraints are
    // conjoined.
    fun buildSmt(state: AlignerState, cf: Boolean = true): KExpr<KBoolSort> {
        val attributes = attributes.values.flatMap { it.constraints }
        val events = events.flatMap { it.buildSmt(state, cf) }
        return ctx.mkAnd(attributes + events)
    }

    override fun toString() = toPrettyString(printAttributes = false, multiline = false)

    data class AlignerEvent(
        val id: Long, val controlFlow: Set<ControlFlowGen>,
        val dataConstraints: Set<KExpr<KBoolSort>>,
        override val attributes: Map<String, DataDomain<KSort>>,
    ) : IEvent<DataDomain<KSort>> {
        // Starts with no constraints; attribute domains are built by the companion
        // buildAttributes.
        constructor(filteredEvent: Event, id: Long, model: Model) :
                this(id, setOf(), setOf(), buildAttributes(filteredEvent, id, model))

        val activity get() = name
        val nameWithId get() = "$name$ID_SEP$id"

        // The reference is rewritten with nameWithId, matching the VariableRef(newActivityName,
        // name) built in buildAttributes. Two events of activity "A" thus get distinct variables
        // under "A@0" and "A@3".
        override fun attrVarRef(name: String): VariableRef = super<IEvent>.attrVarRef(name).copy(nameWithId)

        // Assumes the timestamp domain has integer sort, as both builders create it.
        val timestampExpr: KExpr<KIntSort>
            get() = attrExpr(VariableRef.safeLabel("time:timestamp"))

        // The cast is unchecked, and the !! throws if the event lacks the attribute.
        @Suppress("UNCHECKED_CAST")
        fun <T : KSort> attrExpr(name: String): KExpr<T> =
            attr(VariableRef.safeLabel(name))!!.toExpr(attrVarRef(name)) as KExpr<T>

        internal fun buildSmt(state: AlignerState, cf: Boolean): Set<KExpr<KBoolSort>> {
            // Each generator produces its constraints from the current state; they are gathered
            // into one set with the event's own data constraints.
            val controlFlow = if (cf) controlFlow.flatMapTo(mutableSetOf()) { it.constraints(state) } else setOf()
            val dataConstraints = controlFlow + dataConstraints
            val attributeConstraints = attributes.values.flatMap { it.constraints }
            return dataConstraints + attributeConstraints
        }

        // Rebuilds a concrete event from a satisfying model, one value per attribute.
        fun buildExampleEvent(smtModel: KModel, originalEvent: Event?): Event {
            val attributes = attributes.mapValues { (attrName, _) ->
                val valueExpr = attrExpr<KSort>(attrName)
                // The value type follows the original event's attribute where one exists.
                // Otherwise the standard name and timestamp keys have fixed types, and any other
                // key is left to fromValueExpr with a null type.
                val type = originalEvent?.attr(attrName)?.let { it::class }
                    ?: when (attrName) {
                        VariableRef.safeLabel("concept:name") -> EventAttribute.String::class
                        VariableRef.safeLabel("time:timestamp") -> EventAttribute.Timestamp::class
                        else -> null
                    }

                // Evaluate the value expression in the solver model to make it a concrete value
                val validValueExpr = smtModel.eval(valueExpr)
                EventAttribute.fromValueExpr(validValueExpr, type)
            }

            return Event(attributes)
        }

        // Identity ignores constraints, so contains and minus still find an event after its
        // constraints have been edited.
        override fun equals(other: Any?) = other is AlignerEvent && nameWithId == other.nameWithId
        override fun hashCode() = nameWithId.hashCode()

        fun toHtmlString(printAttributes: Boolean = true) = toHtmlString(id, printAttributes)

        companion object {
            const val ID_SEP = "@"

            @Suppress("UNCHECKED_CAST")
            private fun buildAttributes(
                filteredEvent: Event,
                id: Long,
                model: Model
            ): MutableMap<String, DataDomain<KSort>> {
                // For an event named "A" with id 2 this is "A@2", the namespace for all its
                // attribute variables.
                val newActivityName = "${filteredEvent.name}$ID_SEP$id"
                val modelActivity = model.activityByName(filteredEvent.activity)

                // Attributes of the model activity missing in the event take the default value of their domain.
                val attributes = filteredEvent.attributes.toMutableMap()
                // Model attributes missing from the event take their domain default; an attribute
                // without a default fails with IllegalArgumentException.
                modelActivity?.attributesRaw?.forEach { (name, attribute) ->
                    if (name !in filteredEvent.attributes) {
                        val default = requireNotNull(attribute.default) {
                            "Attribute $name missing in event $filteredEvent"
                        }
                        attributes[name] = EventAttribute.fromValueExpr(default)
                    }
                }

                return attributes.mapValuesTo(mutableMapOf()) { (name, attribute) ->
                    val modelAttributeDomain = modelActivity?.attr(name) ?: run {
                        // Only concept:name and time:timestamp may lack a model domain. They get a
                        // plain integer domain with no extra constraints.
                        if (name !in alwaysUsedAttributes) {
                            error("Attribute $name should have been filtered")
                        }
                        DataDomain<KSort>(model.ctx.intSort)
                    }

                    // The model domain is a template: rename its local names to the new activity name.
                    val renamings = modelActivity?.renamedMappings(newActivityName) ?: mapOf()
                    val renamed = modelAttributeDomain.renameConsts(renamings)

                    val domain = DataDomainSingle(
                        attribute, VariableRef(newActivityName, name),
                        model.ctx
                    )
                    // The result keeps the observed value in a single-valued domain and adds the
                    // model's renamed constraints.
                    domain.copy(constraints = domain.constraints + renamed.constraints) as DataDomain<KSort>
                }
            }
        }
    }

    companion object {
        /**
         * These two attributes survive filtering even when the model activity does not declare
         * them.
         */
        val alwaysUsedAttributes = setOf(VariableRef.safeLabel("concept:name"), VariableRef.safeLabel("time:timestamp"))

        // Filter only those attributes that are used in each event
        private fun filterEventAttributes(
            event: Event,
            model: Model
        ): Event {
            val modelAttributes = model.activityByName(event.name)?.attributesRaw?.keys ?: setOf()
            val attributesToKeep = alwaysUsedAttributes + modelAttributes
            // Keys are converted to safe labels before filtering, so raw and safe spellings of a
            // name compare equal.
            val filtered = event.attributes
                .mapKeys { VariableRef.safeLabel(it.key) }
                .filterKeys { it in attributesToKeep }
            return Event(filtered)
        }

        private fun buildEvents(
            original: RawTrace<Event, EventAttribute<*, *>>,
            model: Model
        ): List<AlignerEvent> {
            // Step 1: build events as they were in the original trace
            val events = original.events.mapIndexed { i, ev ->
                AlignerEvent(filterEventAttributes(ev, model), i.toLong(), model)
            }
            // With zero or one events there are no adjacent pairs to link.
            if (events.size <= 1) return events

            // Step 2: build control-flow constraints between events
            return events.zipWithNext().flatMapIndexed { i, (prev, next) ->
                val trace = setOf(prev.id to next.id)
                val isLast = i == original.events.size - 2
                val controlFlow = setOf(ControlFlowGenTrace(trace))
                val modifiedPrev = prev.copy(controlFlow = controlFlow)
                if (!isLast) listOf(modifiedPrev) else listOf(modifiedPrev, next)
            }
        }

        /**
         * Trace-level attributes are namespaced with Activity.TRACE_NAME_PREFIX, which keeps them
         * apart from event variables.
         */
        @Suppress("UNCHECKED_CAST")
        private fun buildAttributes(
            original: RawTrace<Event, EventAttribute<*, *>>,
            model: Model
        ): Map<String, DataDomain<KSort>> = original.attributes
            .mapValues { (name, attr) ->
                DataDomainSingle(attr, VariableRef(Activity.TRACE_NAME_PREFIX, name), model.ctx) as DataDomain<KSort>
            }
    }
}
