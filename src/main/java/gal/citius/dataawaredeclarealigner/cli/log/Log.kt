package gal.citius.dataawaredeclarealigner.cli.log

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.subcommands

/**
 * Parent command with no work of its own; it holds the log option for subcommands.
 */
class Log : SuspendingCliktCommand() {
    init {
        subcommands(LogPrint())
    }

    val log by optionLog()

    override suspend fun run() {
    }
}
