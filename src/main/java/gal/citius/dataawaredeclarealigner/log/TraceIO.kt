package gal.citius.dataawaredeclarealigner.log

import com.github.h0tk3y.betterParse.grammar.parseToEnd
import gal.citius.dataawaredeclarealigner.model.readers.decl.LiteralsGrammar
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.DotSubgraph
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.deckfour.xes.extension.std.XLifecycleExtension

private const val TIMESTAMP_DEFAULT_STEP: Long = 1000

val easyXesShortcuts = mapOf("name" to "concept:name",
                             "id" to "concept:name",
                             "lifecycle" to "lifecycle:transition",
                             "life" to "lifecycle:transition",
                             "timestamp" to "time:timestamp",
                             "time" to "time:timestamp")

/**
 * Convert [RawTrace] to a short human-readable string.
 */
fun RawTrace<Event, EventAttribute<*, *>>.toShortString() = "${toShortStringEscaped(id)}${attributesToShortString(attributes)}|${events.joinToString(separator = "|") { "${toShortStringEscaped(it.name)}${attributesToShortString(it.attributes)}" }}"

/**
 * Backslash is escaped too, so an escaped separator stays distinguishable from a literal
 * backslash.
 */
fun toShortStringEscaped(s: String): String = Regex("[|;=+\\\\]").replace(s) { "\\" + it.value }

/**
 * Reverses [toShortStringEscaped]: a backslash before one of the characters it escapes is dropped.
 */
private fun fromShortStringEscaped(s: String): String = Regex("\\\\([|;=+\\\\])").replace(s, "$1")

/**
 * Matches one of [separators] that is not escaped, i.e. preceded by an even number of backslashes
 * (up to 200): in `a\\|b` the backslash is escaped, not the '|'.
 */
private fun unescapedSeparator(separators: String) = Regex("(?<=(?<!\\\\)(?:\\\\\\\\){0,100})[$separators]")

private fun attributesToShortString(attributes: Map<String, EventAttribute<*, *>>): String {
    // The name is printed as the leading field, so it is left out here.
    val toPrint = attributes.entries.filter { it.key != "concept:name" }
    if (toPrint.isEmpty()) {
        return ""
    }
    // The ';' prefix attaches the attributes directly after the name.
    return toPrint.joinToString(separator = ";", prefix = ";") { "${toShortStringEscaped(it.key)}=${toShortStringEscaped(it.value.toString())}" }
}

/**
 * Parse a [RawTrace] from the format produced by [toShortString].
 */
fun RawTrace.Companion.fromShortString(s: String): RawTrace<Event, EventAttribute<*, *>> {
    // A separator escaped by a backslash does not split.
    val eventSplitRegex = unescapedSeparator("|") // Match '|', but don't match '\|' (which is an escaped '|')
    val attributeSplitRegex = unescapedSeparator(";|")
    val keyValueSplitRegex = unescapedSeparator("=")
    val rawMainSplit = s.split(eventSplitRegex)
    val traceAttributes = fromShortStringParseAttributes(keyValueSplitRegex, rawMainSplit[0].split(attributeSplitRegex), null)
    var timestamp = Instant.ofEpochMilli(System.currentTimeMillis())
    // Event timestamps start at the current time and advance by TIMESTAMP_DEFAULT_STEP per event,
    // so the third event gets now + 2000 ms. They are used only where an event has no time
    // attribute.
    val events = rawMainSplit.drop(1).map {
        val event = Event(
                fromShortStringParseAttributes(keyValueSplitRegex, it.split(attributeSplitRegex), timestamp)
        )
        timestamp = timestamp.plusMillis(TIMESTAMP_DEFAULT_STEP)
        event
    }
    return RawTrace(events, traceAttributes)
}

/**
 * Convert [RawTrace] to JSON string, each element in the array being an attribute map for a single event. The first
 * element is the trace attribute map.
 */
fun RawTrace<Event, EventAttribute<*, *>>.toJsonString() =
        Json.encodeToString(listOf(
                this.attributes.mapValues { d -> d.value.value.let { if (it is String || it is Instant) JsonPrimitive(it.toString()) else JsonUnquotedLiteral(it.toString()) } }
        ) + this.events.map { it.attributes.mapValues { d -> d.value.value.let { if (it is String || it is Instant) JsonPrimitive(it.toString()) else JsonUnquotedLiteral(it.toString()) } } })

/**
 * Convert [RawTrace] from JSON in the format produced by [toJsonString]. Attributes will be parsed according to our
 * convention (see [EventAttribute.Companion.fromKotlinValue]).
 */
fun RawTrace.Companion.fromJsonString(jsonString: String): RawTrace<Event, EventAttribute<*, *>> {
    val attrRaw = Json.decodeFromString<List<JsonObject>>(jsonString)
    // An empty JSON array makes first() throw. The first object always holds the trace attributes.
    val traceAttributes = convertEasyAttributesJson(attrRaw.first(), null)
    val eventAttributes = mutableListOf<Map<String, EventAttribute<*, *>>>()
    // Same default timestamp spacing as fromShortString, one step per event.
    var timestamp = Instant.ofEpochMilli(System.currentTimeMillis())
    for (attr in attrRaw.drop(1)) {
        val evAttr = convertEasyAttributesJson(attr, timestamp)
        timestamp = timestamp.plusMillis(TIMESTAMP_DEFAULT_STEP)
        eventAttributes.add(evAttr)
    }
    return RawTrace(eventAttributes.map { Event(it) }, traceAttributes)
}

/**
 * Parse JSON attributes to [EventAttribute]s, using a very simple convention for inferring XES field names and
 * attribute types. If [timestamp] is `null`, missing fields for events will not be inserted.
 */
fun convertEasyAttributesJson(attributes: JsonObject, timestamp: Instant?): Map<String, EventAttribute<*, *>> {
    // The order matters: "3" becomes a Long, not a Double or String. A JSON null yields no content
    // and fails the !!, and nested objects or arrays fail in jsonPrimitive.
    return convertEasyAttributes(attributes.mapValues { (_, v) ->
        with(v.jsonPrimitive) { longOrNull ?: doubleOrNull ?: booleanOrNull ?: contentOrNull?.let { runCatching { Instant.parse(it) }.getOrDefault(it) } }!!
    }, timestamp)
}

/**
 * Parse map attributes to [EventAttribute]s, using a very simple convention for inferring XES field names and
 * attribute types. If [timestamp] is `null`, missing fields for events will not be inserted.
 */
fun convertEasyAttributes(attributes: Map<String, Any>, timestamp: Instant?): Map<String, EventAttribute<*, *>> {
    val destination = mutableMapOf<String, EventAttribute<*, *>>()
    for (attr in attributes) {
        // When two keys map to the same field, such as "name" and "id", the one iterated later
        // overwrites the earlier.
        destination.put(easyXesShortcuts[attr.key] ?: attr.key, EventAttribute.fromKotlinValue(attr.value))
    }

    // The defaults are only inserted when the field is absent, so given values are never replaced.
    if (timestamp != null) { // Convenience: infer missing event fields
        destination.getOrPut("lifecycle:transition") { EventAttribute.String(XLifecycleExtension.StandardModel.COMPLETE.encoding) }
        destination.getOrPut("time:timestamp") { EventAttribute.Timestamp(timestamp) }
    }

    return destination
}

fun RawTrace<Event, EventAttribute<*, *>>.toGraphvizGen(): GraphvizGen<Any, Unit> {
    // The trace points to its events and its attribute box, each event points to its own box, and
    // boxes are leaves.
    return GraphvizGen(
            roots = { listOf<Any>(this@toGraphvizGen) },
            children = { it, _ ->
                when (it) {
                    is RawTrace<*, *> -> it.events + listOf(
                            it to it.attributes.entries)
                    is Event -> listOf(it to it.attributes.entries)
                    is Pair<*, *> -> listOf()
                    else -> throw IllegalStateException("Unexpected node type: $it")
                }.map { e -> e to Unit }
            },
            decorateNode = { node, _ ->
                listOf(*when (node) {
                    is RawTrace<*, *> -> arrayOf("label" to Gv.safeLabel(node.id))
                    is Event -> arrayOf("label" to Gv.safeLabel(node.name.fontColorHtmlFor(), textIsHtml = true))
                    is Pair<*, *> -> arrayOf(
                            "label" to Gv.safeLabel("<table border=\"0\" cellborder=\"0\">${htmlAttributes(node.second as Collection<Map.Entry<String, EventAttribute<*, *>>>)}</table>", textIsHtml = true),
                            "shape" to "box"
                    )
                    else -> throw IllegalStateException("Unexpected node type: $node")
                }).forEach { attrs[it.first] = it.second }
            },
            decorateEdge = { _, _, to, _ ->
                listOf(*when (to) {
                    is Pair<*, *> -> arrayOf("style" to "dotted", "color" to "blue", "arrowhead" to "none")
                    is Event -> arrayOf("minlen" to "2", "style" to "invis", "weight" to "0")
                    else -> throw IllegalStateException("Unexpected node type: $to")
                }).forEach { attrs[it.first] = it.second }
            },
            decorateGraph = { meta ->
                (this as? DotRootGraph)?.apply {
                    attrs["label"] = Gv.safeLabel("<font point-size=\"20\"><b>Trace</b></font>", textIsHtml = true)
                    labelloc = "top"
                    labeljust = "c"
                }

                // Keep all events on the same rank, chained in trace order
                +DotSubgraph(null, edgeOp).apply {
                    rank = "same"
                    // One link per consecutive event pair keeps the events in trace order along
                    // the shared rank. Edges from the trace to events are invisible, so this chain
                    // sets the layout.
                    events.zipWithNext().forEach { (prevEvent, nextEvent) ->
                        meta.nodeId(prevEvent)!!.first - meta.nodeId(nextEvent)!!.first
                    }
                }
                this
            }
    )
}

fun htmlAttributes(attributes: Collection<Map.Entry<String, EventAttribute<*, *>>>) =
    attributes.joinToString("") { (attrName, attrValue) ->
        "<tr><td align=\"right\"><b>${Gv.escapeHtml(attrName)}</b></td>" +
        "<td align=\"left\">${attrValue.toHtmlString()}</td></tr>"
    }

/**
 * Parse [parts] as produced by [toShortString] to a [Map] of [String] to [EventAttribute].
 * [timestamp] should be `null` if [parts] represents trace attributes.
 *
 * @param parts the raw split string; the first field is the name (for events optionally followed by `+` and the
 * lifecycle transition), the remaining fields are `key=value` attributes
 */
private fun fromShortStringParseAttributes(keyValueSplitRegex: Regex,
                                           parts: List<String>,
                                           timestamp: Instant?): Map<String, EventAttribute<*, *>> {
    // Only event names are split on '+': the last piece becomes the lifecycle and the rest is
    // rejoined, so "a+b+start" gives activity "a+b" and lifecycle "start". Trace names are kept
    // whole.
    val (activity, lifecycle) = if (timestamp != null)
        parts[0].split(unescapedSeparator("+")).map(::fromShortStringEscaped).let {
            if (it.size >= 2) {
                it.dropLast(1).joinToString(separator = "+") to it.last()
            } else it[0] to null
        }
    else fromShortStringEscaped(parts[0]) to null

    val easyAttributes = mutableMapOf<String, Any>()

    for (part in parts.drop(1)) {
        // The limit of 2 keeps any later '=' in the value, so "k=a=b" gives key "k" and value
        // "a=b". A part with no '=' fails below.
        val split = part.split(keyValueSplitRegex, 2)
        val key = fromShortStringEscaped(split[0]).let { easyXesShortcuts[it] ?: it }
        easyAttributes[key] = LiteralsGrammar.parseToEnd(fromShortStringEscaped(split.getOrNull(1) ?: error("No value for $key")))
    }
    // The leading name always wins over an explicit name or id attribute.
    easyAttributes["concept:name"] = activity
    // An explicit lifecycle attribute takes precedence over the '+' suffix.
    if (easyAttributes["lifecycle:transition"] == null && lifecycle != null)
        easyAttributes["lifecycle:transition"] = lifecycle

    return convertEasyAttributes(easyAttributes, timestamp)
}
