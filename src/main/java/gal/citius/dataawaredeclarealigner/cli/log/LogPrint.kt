/*
 * Prints each trace of the parent command's log in the chosen format, one trace at a time as the
 * flow is collected. run opens a KContext for the whole collection, finds its Log parent and hands
 * each trace to tracePrintImpl. That function logs text formats as one info line and sends
 * graphviz output through graphvizCliCommon.
 */
package gal.citius.dataawaredeclarealigner.cli.log

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.info
import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.log.toJsonString
import gal.citius.dataawaredeclarealigner.log.toShortString
import gal.citius.dataawaredeclarealigner.log.toGraphvizGen
import io.ksmt.KContext

class LogPrint : SuspendingCliktCommand("print") {
    /**
     * Restricted to the values in FORMATS; defaults to pretty.
     */
    val format by option("--format", help = "Output format")
        .choice(FORMATS.associateBy { it })
        .default("pretty")
    override suspend fun run() {
        // The context is closed once collection ends, so every trace is loaded and printed inside
        // this block.
        KContext().use { ctx ->
            val log = currentContext.parent?.command as? Log ?: error("The LogPrint command must be a subcommand of Log")
            log.log(ctx)
                .collect {
                    tracePrintImpl(it, format)
                }
        }
    }

    companion object {
        val FORMATS = listOf("pretty", "short", "json", "graphviz")

        /**
         * Text formats yield a string, which is logged once with the prefix added. Graphviz prints
         * through graphvizCliCommon and yields null, so the let block logs nothing more. An
         * unknown format raises an error, because callers outside the option parser may pass any
         * string.
         */
        suspend fun SuspendingCliktCommand.tracePrintImpl(
            trace: RawTrace<Event, EventAttribute<*, *>>,
            format: String = "pretty",
            prefix: String = ""
        ) {
            when (format) {
                "pretty" -> trace.toPrettyString(multiline = false)
                "json" -> trace.toJsonString()
                "graphviz" -> run {
                    graphvizCliCommon(prefix) {
                        trace.toGraphvizGen()
                    }
                    // Nothing left to print for this format
                    null
                }
                "short" -> trace.toShortString()
                else -> error("Unknown format: $format")
            }?.let {
                info(prefix + it)
            }
        }
    }
}
