// A small replacement for OpenXES (org.deckfour.xes), written for this project: only what it uses.
package org.deckfour.xes.extension

import java.net.URI
import org.deckfour.xes.extension.std.XLifecycleExtension

/** A XES extension, known by its [name], [prefix] and [uri]. */
open class XExtension(val name: String, val prefix: String, val uri: URI)

/** The XES standard extensions. Nothing is fetched from the network: unknown extensions give null. */
class XExtensionManager private constructor() {
    private val extensions: List<XExtension> = listOf("Concept" to "concept", "Time" to "time",
        "Organizational" to "org", "Identity" to "identity", "Cost" to "cost", "Semantic" to "semantic",
        "Micro" to "micro").map { (name, prefix) ->
        XExtension(name, prefix, URI.create("http://www.xes-standard.org/$prefix.xesext"))
    } + XLifecycleExtension

    fun getByUri(uri: URI): XExtension? = extensions.firstOrNull { it.uri == uri }

    fun getByPrefix(prefix: String): XExtension? = extensions.firstOrNull { it.prefix == prefix }

    companion object {
        private val INSTANCE = XExtensionManager()

        fun instance(): XExtensionManager = INSTANCE
    }
}
