/*
 * Prints a model taken from the parent Model command in one of four formats. run reads the model's
 * source text and builds the model in a fresh KContext, then passes both to modelPrintImpl, which
 * picks an output by the format string. Pretty and short log the model's pretty string, graphviz
 * renders the model, and graphviz-syntax reparses the source text and renders the syntax tree. The
 * KContext is closed when run returns.
 */
package gal.citius.dataawaredeclarealigner.cli.model

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.h0tk3y.betterParse.grammar.parseToEnd
import com.github.h0tk3y.betterParse.st.liftToSyntaxTreeGrammar
import gal.citius.dataawaredeclarealigner.cli.Main.Companion.info
import gal.citius.dataawaredeclarealigner.cli.log.graphvizCliCommon
import gal.citius.dataawaredeclarealigner.model.readers.decl.DeclGrammar
import gal.citius.dataawaredeclarealigner.model.readers.decl.MyLiftToSyntaxTreeTransformer
import gal.citius.dataawaredeclarealigner.model.writers.graphviz.toGraphvizGen
import gal.citius.dataawaredeclarealigner.util.graphviz.toGraphvizGen as toSyntaxGraphvizGen
import io.ksmt.KContext

/**
 * Implementation of the model print command.
 */

class ModelPrint : SuspendingCliktCommand("print") {
    /**
     * choice limits the value to FORMATS, so the final else branch is reached only when
     * modelPrintImpl is called directly with another string.
     */
    val format: String by option("--format", help = "Output format").choice(FORMATS.associateBy { it }).default("pretty")


    override suspend fun run() = KContext().use { ctx ->
        val modelCmd = this.currentContext.parent?.command as? Model
            ?: error("The ModelPrint command must be a subcommand of Model")
        // The pair holds the source text first and a builder taking a KContext second; the !!
        // throws if the parent has not set it.
        val modelSource = modelCmd.model!!.first
        val model = modelCmd.model!!.second(ctx)

        modelPrintImpl(model, ctx, modelSource, format)
    }


    companion object {
        val FORMATS = listOf("pretty", "short", "graphviz-syntax", "graphviz")

        /**
         * Print the model to the desired format.
         */
        suspend fun SuspendingCliktCommand.modelPrintImpl(
            model: gal.citius.dataawaredeclarealigner.model.Model,
            ctx: KContext,
            modelSource: String,
            format: String = "pretty"
        ) {
            if (format == "pretty") {
                // The true flag here versus false in the short branch is the only difference
                // between the two formats.
                info(model.toPrettyString(true))
            } else if (format == "graphviz-syntax") {
                graphvizCliCommon {
                    // The tree comes from reparsing the raw source with the same ctx, not from the
                    // built model.
                    val syntaxTree = DeclGrammar(ctx).liftToSyntaxTreeGrammar(transformer = MyLiftToSyntaxTreeTransformer()).parseToEnd(modelSource)
                    syntaxTree.toSyntaxGraphvizGen()
                }
            } else if (format == "graphviz") {
                graphvizCliCommon {
                    model.toGraphvizGen()
                }
            } else if (format == "short") {
                info(model.toPrettyString(false))
            } else {
                throw IllegalStateException("Unknown format: $format")
            }
        }
    }
}
