/*
 * Builds trace events from an attribute map, which is also the only basis for equality and
 * hashing; the convenience constructor adds the name, timestamp and lifecycle entries last, so
 * they override same-keyed extras.
 */
package gal.citius.dataawaredeclarealigner.log

import java.time.Instant

import org.deckfour.xes.extension.std.XLifecycleExtension

/**
 * An event of a trace.
 */
class Event(override val attributes: Map<String, EventAttribute<*, *>>) : IEvent<EventAttribute<*, *>> {
    // Constructor for convenience
    constructor(activity: String,
                timestamp: Instant,
                lifecycle: XLifecycleExtension.StandardModel = XLifecycleExtension.StandardModel.COMPLETE,
                extras: Map<String, EventAttribute<*, *>> = emptyMap()
    ): this(
        extras
                + mapOf(
            "concept:name" to EventAttribute.String(activity),
            "time:timestamp" to EventAttribute.Timestamp(timestamp),
            "lifecycle:transition" to EventAttribute.String(lifecycle.encoding)
        )
    )

    /**
     * Reading both properties here makes construction fail at once when the name or timestamp is
     * missing or has the wrong type.
     */
    init {
        name
        timestamp
    }

    val activity get() = name

    /**
     * Narrows the inherited nullable timestamp, so callers never receive null.
     */
    override val timestamp get(): Instant = super.timestamp
        ?: throw IllegalStateException("Event timestamp not found")

    override fun toString() = toPrettyString()

    override fun equals(other: Any?): Boolean {
        return other is Event && this.attributes == other.attributes
    }

    override fun hashCode(): Int {
        return attributes.hashCode()
    }
}
