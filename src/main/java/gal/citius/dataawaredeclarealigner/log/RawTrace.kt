package gal.citius.dataawaredeclarealigner.log

import gal.citius.dataawaredeclarealigner.util.misc.replaceLast
import java.time.Instant
import java.util.Objects

/**
 * Just a wrapper of the internal list representation of event logs
 * We need this because a list (of events) of lists (of events) of events
 * cannot be represented consistently in kotlin
 */
open class RawTrace<E : IEvent<A>, A : Any>(
    open val events: List<E>,
    override val attributes: Map<String, A>
) : IEvent<A> {
    /**
     * Trace is an alias of RawTrace, so Trace::class is RawTrace::class. The checks run only when
     * the runtime class is exactly RawTrace, never for a subclass.
     */
    init {
        // Do the checks only for certain subtypes of the trace
        when (this::class) {
            Trace::class -> runChecks()
        }
    }

    constructor(events: Array<Event>, id: String = "trace")
            : this(
        events.toList() as List<E>,
        mapOf("concept:name" to EventAttribute.String(id)) as Map<String, A>
    )

    constructor(eventData: Array<Pair<String, MutableMap<String, Any>>>, id: String = "trace")
            : this(kotlin.run {
        val startDate: Long = System.currentTimeMillis()
        val timeStep: Long = 1000 // one second in milliseconds

        // The caller's maps are changed in place: each gets concept:name and, if it has none, a
        // synthetic timestamp.
        eventData.mapIndexed { i, (name, attrs) ->
            attrs["concept:name"] = name
            if (!attrs.contains("time:timestamp"))
                // Event i is stamped startDate + i * 1000 ms, so the third event (i = 2) lands 2 s
                // after the first. Given timestamps are kept unchanged.
                attrs["time:timestamp"] = java.time.Instant.ofEpochMilli(startDate + i * timeStep)
            Event(attrs.mapValues { EventAttribute.fromKotlinValue(it.value) })
        }.toTypedArray()
    }, id)

    constructor(eventNames: Array<String>, id: String = "trace")
            : this(eventNames.map { it to mutableMapOf<String, Any>() }.toTypedArray(),
        id
    )

    val id: String
        get() = name

    protected fun runChecks() {
        // Run every basic validation
        id // TODO Check errored eagerness
        // TODO check have concistent events
        if (events.all { it.attributes.values.all { it is EventAttribute<*, *> } }) {
            // Equal timestamps pass. An event without a timestamp throws a NullPointerException
            // here.
            if (!events.zipWithNext().all { (a, b) -> a.timestamp!! <= b.timestamp!! })
                throw IllegalArgumentException("Trace events are not sorted by timestamp: " +
                        toPrettyString(printAttributes=true, multiline=false))
        }
        // TODO check have concistent events
    }

    fun toPrettyString(printAttributes: Boolean=true, multiline: Boolean = false): String {
        return Companion.toPrettyString(this, events, printAttributes, multiline)
    }

    /**
     * The concrete subclass is ignored, so a subclass with the same events and attributes compares
     * equal. hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        return (other is RawTrace<*, *>
                && this.events == other.events
                && this.attributes == other.attributes)
    }

    override fun hashCode(): Int {
        return Objects.hash(this.events, this.attributes)
    }

    companion object {
        fun <E1: IEvent<*>, E2: IEvent<*>> toPrettyString(traceEvent: E1, events: List<E2>, printAttributes: Boolean=true, multiline: Boolean = false): String {
            val baseString = traceEvent.toPrettyString(printAttributes=printAttributes).replaceFirst("{", "(")
            val eventsStr = events.joinToString(
                prefix = if (multiline) "}:\n\t - " else "",
                separator = if (multiline) "\n\t - " else ", ",
                postfix = if (multiline) "" else ")"
            ) { it.toPrettyString(printAttributes=printAttributes) }
            // The trace's last closing brace is swapped for the event list. Single-line output
            // ends with ")", while multiline output keeps "}:" and puts each event on its own
            // line.
            return baseString.replaceLast("}", eventsStr)
        }
    }
}
