/*
 * Parent CLI command that requires a model option and registers the ModelPrint subcommand.
 */
package gal.citius.dataawaredeclarealigner.cli.model

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.subcommands

class Model: SuspendingCliktCommand() {
    val model by optionModel(true)

    init {
        subcommands(ModelPrint())
    }

    /**
     * Empty, so all work happens in subcommands.
     */
    override suspend fun run() {

    }
}
