package gal.citius.dataawaredeclarealigner.util.graphviz

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Holder of DOT attributes (`key=value`), written in insertion order. Values are written with
 * [toString] as given, so quoted strings and `<...>` HTML labels must come ready (see [Gv.safeLabel]).
 */
abstract class DotAttrCapture {
    val attrs: MutableMap<String, Any> = linkedMapOf()

    /**
     * Delegate storing the property in [attrs] under the property's name; setting null removes it.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> attr(): ReadWriteProperty<DotAttrCapture, T?> = object : ReadWriteProperty<DotAttrCapture, T?> {
        override fun getValue(thisRef: DotAttrCapture, property: KProperty<*>): T? = attrs[property.name] as T?

        override fun setValue(thisRef: DotAttrCapture, property: KProperty<*>, value: T?) {
            if (value == null) attrs.remove(property.name) else attrs[property.name] = value
        }
    }
}

/**
 * The attributes as `key=value` lines, each indented by [indent] tabs, joined by [separator].
 */
fun dot(attrs: Map<String, Any>, indent: Int, separator: String): String =
    attrs.entries.joinToString(separator) { (k, v) -> "\t".repeat(indent) + "$k=$v" }
