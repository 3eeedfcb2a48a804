/*
 * Defines the log command group and what its subcommands share: a required log-source option and
 * helpers for timing and graphviz output. The log option reads nothing when it is parsed. It
 * yields a function that, given a KContext, produces a flow of raw traces, so a subcommand must
 * create the context before calling it. graphvizCliCommon runs four stages in order (build the
 * generator, render the graph, convert it to dot, echo it) and logs the time taken by each stage.
 */
package gal.citius.dataawaredeclarealigner.cli.log

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.groups.MutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.required
import com.github.ajalt.clikt.parameters.groups.single
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.types.file
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.debug
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.echoGraphviz
import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.log.XesStreamingReader
import gal.citius.dataawaredeclarealigner.log.fromJsonString
import gal.citius.dataawaredeclarealigner.log.fromShortString
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen
import gal.citius.dataawaredeclarealigner.util.misc.toHumanReadable
import io.ksmt.KContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the parsed log source so that the print subcommand can read it through its parent context.
 */
class Log : SuspendingCliktCommand() {
    init {
        subcommands(LogPrint())
    }

    val log by optionLog()

    /**
     * Does no work itself; LogPrint does the loading and the printing.
     */
    override suspend fun run() {
    }
}

suspend fun <T, E> SuspendingCliktCommand.graphvizCliCommon(
	prefix: String = "",
	gen: () -> GraphvizGen<T, E>
) {
	// Each donePrint call logs the time since the previous call and then restarts the clock, so
	// every stage below is timed on its own.
	val donePrint = setupTimings(prefix)
	// Get the graph
	debug("${prefix}Creating the graphviz graph generator...")
	val graphGen = gen()
	donePrint()
	
	// Generate the graph
	debug("${prefix}Generating the graphviz graph...")
	val graph = graphGen.toGraphviz()
	donePrint()
	
	// Convert
	debug(
		"${prefix}Convert the graphviz graph (${graph.stmts.size} statements) to dot format...",
	)
	val dot = graph.dot(includeDirective = true)
	donePrint()
	
	// Export the dot format
	debug("${prefix}Exporting the graphviz graph (${dot.length.toHumanReadable()})...")
	echoGraphviz(dot)
	donePrint()
}

/**
 * Returns a closure that logs the time elapsed since creation or since its last call, then resets
 * the start time. For example, 1500 ms is reported as 1.5 with unit s. When a mutex is given, the
 * log call runs under it so that concurrent callers do not interleave their lines.
 */
private fun SuspendingCliktCommand.setupTimings(prefix: String = "", lock: Mutex? = null): suspend () -> Unit {
	var startTime = System.currentTimeMillis()
	val donePrint: suspend () -> Unit = {
		val elapsed = System.currentTimeMillis() - startTime
		val doDebug = {
			debug(
				"${prefix}> Done in ${(elapsed.toFloat() / 1000).toHumanReadable("s")}",
			)
		}
		if (lock != null) lock.withLock {
			doDebug()
		} else {
			doDebug()
		}
		startTime = System.currentTimeMillis()
	}
	return donePrint
}

suspend fun <T> SuspendingCliktCommand.logTimings(prefix: String = "", lock: Mutex? = null, block: suspend () -> T): T {
	val donePrint = setupTimings(prefix, lock)
	
	// Run the block
	try {
		return block()
	} finally {
		// This runs in finally so that the elapsed time is logged even when the block throws.
		donePrint()
	}
}

/**
 * Exactly one of the three sources must be given. The file source streams traces from the XES
 * file. Each inline flag may be repeated, every occurrence parses into one trace, and the
 * occurrences are emitted in order as a flow once a context is supplied.
 */
fun SuspendingCliktCommand.optionLog(): MutuallyExclusiveOptions<(KContext) -> Flow<RawTrace<Event, EventAttribute<*, *>>>, (KContext) -> Flow<RawTrace<Event, EventAttribute<*, *>>>> = mutuallyExclusiveOptions(
	option("-l", "--log", "--log-file", help = "Load log from file, which must be in the standard .XES or .XES.GZ format")
		.file(mustExist = true, canBeDir = false, mustBeReadable = true)
		.convert { file ->
			// Loading is deferred until a KContext is provided
			{ _: KContext ->
				XesStreamingReader.import(file.inputStream())
			}
		},
	option("-li", "--log-inline", "--log-inline-short", help = "Load log from our custom inline short format")
		.convert { s ->
			// Loading is deferred until a KContext is provided
			{ _: KContext ->
				RawTrace.fromShortString(s)
			}
		}
		.transformAll { list ->
			{ ctx: KContext -> list.asFlow().map { f -> f(ctx) } }
		},
	option("-lij", "--log-inline-json", help = "Load log from our custom inline json format")
		.convert { s ->
			// Loading is deferred until a KContext is provided
			{ _: KContext ->
				RawTrace.fromJsonString(s)
			}
		}
		.transformAll { list ->
			{ ctx: KContext -> list.asFlow().map { f -> f(ctx) } }
		},
	name = "log",
	help = "Log source",
).single().required()
