/*
 * Defines the root command of a suspending Clikt command-line tool, which registers the
 * subcommands and holds the shared log threshold, output sink and web flag. Subcommands reach this
 * shared state through the mainCmd extension, which climbs their parent contexts up to the
 * outermost Main. The echo helpers write a level-tagged, ANSI-colored line to echoOut only when
 * the level reaches the threshold, and also send that line to the logger. echoGraphviz either
 * prints the raw DOT text or, when web is set, renders it to SVG and prints it without the level
 * prefix.
 */
package gal.citius.dataawaredeclarealigner.cli

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.enum
import gal.citius.dataawaredeclarealigner.cli.align.Align
import gal.citius.dataawaredeclarealigner.cli.constraint.Constraint
import gal.citius.dataawaredeclarealigner.cli.constraint.ConstraintParser
import gal.citius.dataawaredeclarealigner.cli.log.Log
import gal.citius.dataawaredeclarealigner.cli.model.Model
import gal.citius.dataawaredeclarealigner.cli.model.ModelParser
import gal.citius.dataawaredeclarealigner.cli.web.Web
import gal.citius.dataawaredeclarealigner.util.graphviz.runGraphvizToSvg
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.oshai.kotlinlogging.Level
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * echoOut defaults to standard output, and every echo goes through the root's sink, so passing
 * another Appendable captures the output of all subcommands.
 */
class Main(val echoOut: Appendable = System.out) : SuspendingCliktCommand() {
    /**
     * Matched case-insensitively against the enum names, so "warn" and "WARN" both give
     * Level.WARN; without the option the level is DEBUG, which hides TRACE messages.
     */
    val logLevel: Level by option(help = "Log level")
        .enum<Level>(ignoreCase = true)
        .default(Level.DEBUG)
    /**
     * Read by echoGraphviz to choose between printing the DOT text as it is and rendering it to
     * SVG first; it starts false.
     */
    var web: Boolean = false

    /**
     * The root does no work itself; the chosen subcommand carries out the action.
     */
    override suspend fun run() = Unit

    init {
        subcommands(Web())
        subcommands(Log())
        subcommands(Constraint(), ConstraintParser())
        subcommands(Model(), ModelParser())
        subcommands(Align())
    }

    companion object {
        val logger = KotlinLogging.logger {}

        val levelColors = mapOf(
            Level.TRACE to "\u001B[37m",
            Level.DEBUG to "\u001B[36m",
            Level.INFO to "\u001B[32m",
            Level.WARN to "\u001B[33m",
            Level.ERROR to "\u001B[31m"
        )

        /**
         * Walks from this command up through its parent contexts, stopping where a parent is
         * missing or is not a suspending command, and returns the last Main found, which is the
         * outermost one; it throws IllegalStateException if there is none.
         */
        val SuspendingCliktCommand.mainCmd: Main
            get() {
                // Convert the hierarchical structure to a sequence
                val commandSequence = generateSequence(this) { it.currentContext.parent?.command as? SuspendingCliktCommand }

                // Take the last element and cast it to Main
                return commandSequence.filterIsInstance<Main>().lastOrNull()
                    ?: throw IllegalStateException("No Main command found in the hierarchy")
            }

        private fun formatMessage(level: Level, message: String): String {
            // Puts the level's color code before the bracketed level name and a reset code after
            // it, e.g. a yellow "[WARN]", then adds the message and a newline.
            val levelPrefix = "${levelColors[level]}[${level.name}]\u001B[0m"
            return "$levelPrefix $message\n"
        }

        /**
         * With fmt false the message is appended exactly as given, with no prefix and no trailing
         * newline.
         */
        fun SuspendingCliktCommand.echo(level: Level, message: String, fmt: Boolean = true) {
            // Levels compare by their enum order, so with an INFO threshold warn passes and debug
            // is dropped; a dropped message is not logged either.
            if (level >= mainCmd.logLevel) {
                mainCmd.echoOut.append(
                    if (fmt) formatMessage(level, message) else message
                )
                // Also log the message
                logger.info { message }
            }
        }

        fun SuspendingCliktCommand.trace(message: String) = echo(Level.TRACE, message)
        fun SuspendingCliktCommand.debug(message: String) = echo(Level.DEBUG, message)
        fun SuspendingCliktCommand.info(message: String) = echo(Level.INFO, message)
        fun SuspendingCliktCommand.warn(message: String) = echo(Level.WARN, message)
        fun SuspendingCliktCommand.error(message: String) = echo(Level.ERROR, message)

        suspend fun SuspendingCliktCommand.echoGraphviz(
            graphviz: String,
            unflatten: Int? = null,
            level: Level = Level.INFO
        ) {
            // The context is captured here because the plain lambda below cannot read
            // coroutineContext itself.
            val ctx = coroutineContext
            // Active while the thread is not interrupted and the coroutine is still active.
            val isActiveCheck = { !Thread.currentThread().isInterrupted && ctx.isActive }

            if (!this.mainCmd.web) {
                this.echo(level, graphviz)
                return
            }

            // Newlines and carriage returns are escaped so the DOT source stays on one log line.
            logger.info {
                "Graphviz input: ${graphviz.replace("\n", "\\n").replace("\r", "\\r")}"
            }

            val svgSingleLine = runGraphvizToSvg(graphviz, unflatten, isActive = isActiveCheck)
            // Printed without the level prefix so that the output is only the SVG text.
            mainCmd.echo(level, svgSingleLine, fmt = false)
        }
    }
}
