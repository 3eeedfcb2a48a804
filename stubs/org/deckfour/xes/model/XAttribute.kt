// A small replacement for OpenXES (org.deckfour.xes), written for this project: only what it uses.
package org.deckfour.xes.model

/**
 * An attribute of a log, trace or event: its [key] and its [value] as a String, Long, Double,
 * Boolean or java.time.Instant.
 */
data class XAttribute(val key: String, val value: Any)

/** The attributes of a log, trace or event by key, in document order. */
class XAttributeMap : LinkedHashMap<String, XAttribute>()

/** An event: only its attributes. */
class XEvent(val attributes: XAttributeMap = XAttributeMap())

/** A trace: its attributes and its events in document order. */
class XTrace(val attributes: XAttributeMap = XAttributeMap()) : ArrayList<XEvent>()

/** A log: its attributes and its traces in document order. */
class XLog(val attributes: XAttributeMap = XAttributeMap()) : ArrayList<XTrace>()
