/*
 * Both aliases name the same RawTrace type, so they are interchangeable.
 */
package gal.citius.dataawaredeclarealigner.log

typealias Trace = RawTrace<Event, EventAttribute<*, *>>

typealias XesTrace = RawTrace<Event, EventAttribute<*, *>>
