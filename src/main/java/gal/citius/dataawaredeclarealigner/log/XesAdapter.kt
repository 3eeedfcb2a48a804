/*
 * Converts an OpenXES trace into a RawTrace: one helper turns the trace's and each event's
 * attribute map into EventAttribute values, and events keep the XES trace's order.
 */
package gal.citius.dataawaredeclarealigner.log

import org.deckfour.xes.model.XAttributeMap
import org.deckfour.xes.model.XEvent
import org.deckfour.xes.model.XTrace

class XesAdapter {
    companion object {
        fun from(xesTrace: XTrace): RawTrace<Event, EventAttribute<*, *>> {
            return RawTrace(
                attributes=from(xesTrace.attributes),
                events=xesTrace.map { from(it) },
            )
        }

        private fun from(event: XEvent): Event {
            return Event(attributes=from(event.attributes))
        }

        private fun from(attributes: XAttributeMap): Map<String, EventAttribute<*, *>> {
            return attributes.mapValues { (_, v) ->
                val anyVal = v::class.java.getMethod("getValue").invoke(v)
                EventAttribute.fromKotlinValue(anyVal!!)
            }
        }
    }
}
