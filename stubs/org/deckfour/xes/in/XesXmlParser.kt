// A small replacement for OpenXES (org.deckfour.xes), written for this project: only what it uses.
package org.deckfour.xes.`in`

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import org.deckfour.xes.model.XAttribute
import org.deckfour.xes.model.XEvent
import org.deckfour.xes.model.XLog
import org.deckfour.xes.model.XTrace
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Reads XES XML through SAX with [XesXmlHandler]. */
open class XesXmlParser {
    /**
     * SAX handler that builds the [log] of traces of events. Typed attributes (string, date, int,
     * float, boolean, id) attach to the innermost open event, trace or log; their nested attributes,
     * lists, containers, `<global>`, `<classifier>` and unknown elements are skipped. At `</trace>`
     * the trace is added to [log] and [trace] becomes null.
     */
    open inner class XesXmlHandler : DefaultHandler() {
        var log: XLog = XLog()
        var trace: XTrace? = null
        var event: XEvent? = null

        /** Depth inside an element whose content is skipped (0: not skipping). */
        private var skip = 0

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            if (skip > 0) {
                skip++
                return
            }
            when (val tag = qName ?: localName) {
                "log", "extension" -> {}
                "trace" -> trace = XTrace()
                "event" -> event = XEvent()
                "string", "date", "int", "float", "boolean", "id" -> {
                    val key = attributes?.getValue("key") ?: error("XES attribute <$tag> without key")
                    val text = attributes.getValue("value") ?: ""
                    val value: Any = when (tag) {
                        "date" -> parseDate(text)
                        "int" -> text.trim().toLong()
                        "float" -> text.trim().toDouble()
                        "boolean" -> text.trim().toBoolean()
                        else -> text
                    }
                    (event?.attributes ?: trace?.attributes ?: log.attributes)[key] = XAttribute(key, value)
                    skip = 1
                }
                else -> skip = 1
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            if (skip > 0) {
                skip--
                return
            }
            when (qName ?: localName) {
                "event" -> {
                    event?.let { trace?.add(it) }
                    event = null
                }
                "trace" -> {
                    trace?.let { log.add(it) }
                    trace = null
                }
            }
        }

        /** xs:dateTime, with or without offset (none means UTC). */
        private fun parseDate(text: String): Instant = try {
            OffsetDateTime.parse(text.trim()).toInstant()
        } catch (e: DateTimeParseException) {
            LocalDateTime.parse(text.trim()).toInstant(ZoneOffset.UTC)
        }
    }
}
