package gal.citius.dataawaredeclarealigner.log

import java.time.Instant

import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.domain.AsEventAttribute
import gal.citius.dataawaredeclarealigner.smt.domain.ToHtmlString
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv

interface IEvent<out A: Any> {

    /** The event attributes. */
    val attributes: Map<String, A>

    /**
     * Returns an attribute by name.
     *
     * @param name The name of the attribute.
     * @return The attribute, or null if it is undefined.
     */
    fun attr(name: String): A? = attributes[name]

    /** Returns the value of the given A as a raw, internal value. */
    fun attrValueInternal(a: @UnsafeVariance A): Any {
        // Only AsEventAttribute values can be unwrapped; any other attribute class throws.
        return when (a) {
            is AsEventAttribute<*, *> -> a.attr.value
            else -> error("This abstraction does not make sense for event attributes of class ${a::class}")
        }
    }

    /** Returns the value of the XES concept:name attribute, ensuring it exists and is a string. */
    val name: String get() = attr("concept:name").let {
        // Falls back to the safe-label form of the key when the raw XES key is absent.
        it ?: attr(VariableRef.safeLabel("concept:name"))
    }?.let{
        // A non-string value becomes null here and so ends in the error below.
        attrValueInternal(it) as? String
    } ?: error("Event name not found or wrong type (concept:name in $attributes)")

    /** Returns the value of the XES time:timestamp attribute, ensuring it exists and is an instant.
     * It can also be null, instead of throwing an exception when the time:timestamp not exists. */
    val timestamp: Instant? get() {
        // Same raw-then-safe-label lookup as name.
        val v = (attr("time:timestamp") ?: attr(VariableRef.safeLabel("time:timestamp")))
            ?.let { attrValueInternal(it) }
        // Absence yields null, but a present value of any type other than Instant throws.
        return when {
            v == null -> null
            v is Instant -> v
            else -> error("Event timestamp has wrong type (time:timestamp in $attributes)")
        }
    }

    fun attrVarRef(name: String): VariableRef = VariableRef(this.name, name)

    // Printing methods
    fun toPrettyString(id: Long? = null, printAttributes: Boolean = true): String = Gv.dropHtml(toHtmlString(id, printAttributes))
    fun toHtmlString(id: Long? = null, printAttributes: Boolean = true): String {
        val attributesStr = if (!printAttributes) {""} else attributesToHtmlString(attributes)
        val activityStr = name.fontColorHtmlFor()
        // The "__" suffix is only used to pick the color and is removed afterwards
        val idStr = id?.let { "@${it}__".fontColorHtmlFor().replace("__", "") } ?: ""
        return "<b>$activityStr$idStr</b>$attributesStr"
    }

    companion object {
        internal fun <A> attributesToHtmlString(attributes: Map<String, A>): String {
            // The name is already printed in bold, so its safe-label entry is left out of the
            // attribute list.
            val toPrint = attributes.entries.filter { it.key != VariableRef.safeLabel("concept:name") }
            return toPrint.joinToString(", ", "{", "}") { (k, v) ->
                val valueStr = when(v) {
                    is ToHtmlString -> v.toHtmlString()
                    else -> v.toString()
                }
                // Keys are HTML-escaped, while ToHtmlString values are inserted as they are.
                val keyStr = Gv.escapeHtml(k)
                "$keyStr=$valueStr"
            }
        }
    }
}
