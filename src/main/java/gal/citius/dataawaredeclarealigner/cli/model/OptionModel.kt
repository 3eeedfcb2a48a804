/*
 * Builds an option group that takes decl model text either from a file or inline. Each source
 * yields the text paired with a parser that runs only once a KContext is supplied.
 */
package gal.citius.dataawaredeclarealigner.cli.model

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.parameters.groups.MutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.required
import com.github.ajalt.clikt.parameters.groups.single
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.file
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.model.readers.decl.fromDecl
import io.ksmt.KContext

/**
 * single() rejects passing both options. When required is false, the group resolves to null if
 * neither option is given.
 */
fun SuspendingCliktCommand.optionModel(required: Boolean) = mutuallyExclusiveOptions(
    option(
        "-m", "--model", "--model-file",
        help = "Load model from file"
    ).file(
        mustExist = true,
        canBeDir = false,
        mustBeReadable = true
    ).convert {
        // The file text is read eagerly while options are parsed.
        val text = it.readText()
        text to { ctx: KContext -> Model.fromDecl(text, ctx) }
    },
    option(
        "-mi", "--model-inline",
        help = "Load model from inline decl"
    ).convert {
        // The inline value is itself the decl text.
        val text = it
        text to { ctx: KContext -> Model.fromDecl(text, ctx) }
    },
    name = "model",
    help = "Model source",
).single().let { if (required) it.required() else it }
