/*
 * Aligns every trace of an event log against a declarative model and prints the results. The model
 * and the log share one KContext. An Aligner is built once, then each trace gets its own
 * TraceAligner. Traces are aligned concurrently through flatMapMerge, with at most `parallelism`
 * at a time, and each search stops on coroutine cancellation, thread interruption or an optional
 * per-trace timer. Results are collected one at a time and printed as pretty text, a single line
 * or graphviz, optionally with metrics and a search-space graph. loggingMutex keeps log output
 * from concurrent traces apart, and all search state is cleared once the flow completes.
 */
package gal.citius.dataawaredeclarealigner.cli.align

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.types.boolean
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.float
import com.github.ajalt.clikt.parameters.types.int
import gal.citius.dataawaredeclarealigner.aligner.Aligner
import gal.citius.dataawaredeclarealigner.aligner.toGraphvizGen
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMove
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.debug
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.error
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.info
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.mainCmd
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.warn
import gal.citius.dataawaredeclarealigner.cli.log.LogPrint
import gal.citius.dataawaredeclarealigner.cli.log.graphvizCliCommon
import gal.citius.dataawaredeclarealigner.cli.log.logTimings
import gal.citius.dataawaredeclarealigner.cli.log.optionLog
import gal.citius.dataawaredeclarealigner.cli.model.ModelPrint
import gal.citius.dataawaredeclarealigner.cli.model.optionModel
import gal.citius.dataawaredeclarealigner.util.misc.Interrupt
import gal.citius.dataawaredeclarealigner.util.misc.InterruptCoroutine
import gal.citius.dataawaredeclarealigner.util.misc.InterruptOr
import gal.citius.dataawaredeclarealigner.util.misc.InterruptThread
import gal.citius.dataawaredeclarealigner.util.misc.InterruptTimer
import gal.citius.dataawaredeclarealigner.util.misc.InterruptedException
import io.ksmt.KContext
import io.ksmt.solver.z3.KZ3Solver
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Align : SuspendingCliktCommand(name = "align") {
    val modelLoader by optionModel(true)
    val modelPrint by option(
        "-mp", "--model-print", help = "Print model",
    ).choice((ModelPrint.FORMATS + "none").associateBy { it }).transformAll(defaultForHelp = "") {
        // The last given value wins. With none given, web mode defaults to "graphviz" and
        // otherwise to "none", which skips model printing.
        it.lastOrNull() ?: (if (mainCmd.web) "graphviz" else "none")
    }

    val logLoader by optionLog()
    val logPrint by option(
        "-lp", "--log-print", help = "Print log",
    ).choice(LogPrint.FORMATS.associateBy { it }).transformAll(defaultForHelp = "") {
        it.lastOrNull() ?: (if (mainCmd.web) "graphviz" else "none")
    }

    val solver by option(
        "--solver", help = "Solver to use",
    ).choice("z3", "yices2", "cvc5", "bitwuzla").default("z3")
    /**
     * This bounds how many trace flows flatMapMerge runs at once.
     */
    val parallelism by option(
        "--parallelism", help = "How many traces to align in parallel",
    ).int().default(Runtime.getRuntime().availableProcessors())
    /**
     * When the flag is absent, metrics are on only in web mode.
     */
    val metrics by option(
        "--metrics", help = "Collect and print metrics",
    ).boolean().transformAll(defaultForHelp = "") { it.lastOrNull() ?: mainCmd.web }
    val debugChecks by option(
        "--debug-checks", help = "Enable internal debug checks (slow)",
    ).flag()
    val printSearchSpace by option(
        "--print-search-space", help = "Print search space up to the given max cost, <= 0 to disable",
    ).float().transformAll(defaultForHelp = "") {
        // The default is 10 in web mode and 0 otherwise, and any value <= 0 skips search-space
        // printing.
        it.lastOrNull() ?: (if (mainCmd.web) 10.0f else 0.0f)
    }
    /**
     * Null means no timer is added to the interrupt.
     */
    val timeout by option(
        "--timeout", help = "Timeout in seconds (per trace)",
    ).double()
    val format by option(
        "--format", help = "Output format of the alignment",
    ).choice("pretty", "short", "graphviz").transformAll(defaultForHelp = "") {
        it.lastOrNull() ?: (if (mainCmd.web) "graphviz" else "pretty")
    }

    /**
     * Shared by all concurrent trace flows and passed to logTimings, so lines logged from
     * different traces do not interleave.
     */
    val loggingMutex = Mutex()

    override suspend fun run() {
        KContext().use { ctx ->
            // Load model
            val model = modelLoader!!.second(ctx)
            // Load log
            val log = logLoader(ctx)

            // Setup algorithm
            debug("Setting up the alignments algorithm for the model...")
            // The block's result becomes `aligner`, so the timing covers model printing and
            // aligner construction together.
            val aligner = logTimings {
                if (modelPrint != "none") with(ModelPrint) { modelPrintImpl(model, ctx, modelLoader!!.first, modelPrint) }
                // The option accepts four solver names, but only "z3" builds an Aligner; any other
                // choice throws here.
                when (solver) {
                    "z3" -> Aligner(model, ::KZ3Solver, collectMetrics = metrics, debugChecks = debugChecks)
                    else -> throw IllegalArgumentException("Unknown solver: $solver")
                }
            }

            // Align
            val allAligners = mutableListOf<Aligner.TraceAligner>()
            val alignments = log
                .flatMapMerge(concurrency = parallelism) { trace ->
                    val prefix = "[${trace.id}] "

                    mainCmd.debug(prefix + "Setting up the alignments algorithm for the trace...")
                    // Per-trace setup runs in the merge lambda. The costly search runs later, when
                    // the inner flow is collected.
                    val traceAligner = logTimings(prefix) {
                        if (logPrint != "none") with(LogPrint) { tracePrintImpl(trace, logPrint, prefix) }
                        aligner.align(trace)
                    }
                    // Recorded so that onCompletion can clear every trace aligner's search state,
                    // including traces that failed.
                    allAligners += traceAligner

                    flow {
                        loggingMutex.withLock {
                            debug(prefix + "Starting to align this trace...")
                        }
                        val alignment = try {
                            logTimings(prefix, loggingMutex) {
                                // The search stops when either source fires. A new interrupt is
                                // built per trace, so with --timeout 2.5 each trace gets its own
                                // 2.5-second timer, started just before alignContinue.
                                var interrupt: Interrupt = InterruptOr(arrayOf(InterruptCoroutine(coroutineContext), InterruptThread()))
                                if (timeout != null) {
                                    interrupt = InterruptOr(arrayOf(interrupt, InterruptTimer(timeout!!.toDuration(DurationUnit.SECONDS))))
                                }
                                traceAligner.alignContinue(interrupt)
                            }
                        } catch (e: InterruptedException) {
                            // On an interruption the trace yields a null alignment, and the other
                            // traces keep running.
                            loggingMutex.withLock {
                                warn(prefix + "Alignment interrupted as requested.")
                            }
                            null
                        } catch (t: Throwable) {
                            // Any other failure also becomes null, after logging the message and
                            // the stack trace.
                            loggingMutex.withLock {
                                error(prefix + "Alignment failed: ${t.message}")
                            }
                            t.printStackTrace()
                            null
                        }
                        // The pair is emitted even when alignment is null, so every trace still
                        // gets an output line.
                        emit(traceAligner to alignment)
                    }
                }
                .onCompletion {
                    // Release the search state of every trace aligner once the flow ends
                    allAligners.forEach {
                        // Clearing the search state when the flow ends lets a large log avoid
                        // keeping every trace's search state in memory.
                        it.astar.clear()
                    }
                }

            // Print
            alignments.collect { (traceAligner, alignment) ->
                val prefix = "[${traceAligner.originalTrace.id}] "

                // Print metrics
                if (metrics) {
                    // Nothing is printed when the search collected no metrics.
                    traceAligner.astar.metrics?.let { m -> debug(prefix + "Metrics: $m") }
                }

                // Print search space
                if (printSearchSpace > 0) {
                    val resolution = 1000L
                    // The float is scaled to an integer with three decimals, then multiplied
                    // before dividing so the fraction is not lost. For example, 1.5 becomes 1500
                    // and gives 1500 * COST_ASYNC / 1000.
                    val maxCost = (printSearchSpace * resolution).toLong() * AlignmentMove.COST_ASYNC / resolution
                    graphvizCliCommon(prefix) { traceAligner.toGraphvizGen(maxCost = maxCost) }
                }

                // Print alignment
                val output = when (format) {
                    "pretty" -> alignment?.toPrettyString()?.let { "\n" + it } ?: "<no alignment>"
                    "graphviz" -> {
                        // Graphviz output draws the alignment graph and still logs its one-line
                        // form. With no alignment, only the placeholder is logged.
                        if (alignment != null) {
                            graphvizCliCommon(prefix) { alignment.toGraphvizGen() }
                            alignment.toPrettyStringOneLine() ?: "<no alignment>"
                        } else {
                            "<no alignment>"
                        }
                    }
                    "short" -> alignment?.toPrettyStringOneLine() ?: "<no alignment>"
                    else -> throw IllegalArgumentException("Unknown format: $format")
                }
                // Each trace's output carries its "[id] " prefix, since results arrive in merge
                // order rather than log order.
                info(prefix + output)
            }
        }
    }
}
