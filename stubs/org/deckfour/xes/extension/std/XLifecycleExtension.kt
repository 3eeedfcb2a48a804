// A small replacement for OpenXES (org.deckfour.xes), written for this project: only what it uses.
package org.deckfour.xes.extension.std

import java.net.URI
import org.deckfour.xes.extension.XExtension

/** The XES lifecycle extension (attribute `lifecycle:transition`). */
object XLifecycleExtension : XExtension("Lifecycle", "lifecycle", URI.create("http://www.xes-standard.org/lifecycle.xesext")) {
    /** Transitions of the standard lifecycle model, with the text written in XES. */
    enum class StandardModel(val encoding: String) {
        COMPLETE("complete"),
    }
}
