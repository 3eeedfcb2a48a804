/*
 * Prints the parent command's constraint in one of three formats, inside a KContext that closes
 * when run returns. The options live on the parent Constraint, reached through the Clikt context,
 * so this command fails unless it runs as that command's subcommand. The default and smt-lib2
 * branches build a string that is logged through Main's info. The graphviz branch hands its output
 * to graphvizCliCommon and yields null, so nothing more is logged.
 */
package gal.citius.dataawaredeclarealigner.cli.constraint

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.h0tk3y.betterParse.grammar.parseToEnd
import com.github.h0tk3y.betterParse.st.liftToSyntaxTreeGrammar

import gal.citius.dataawaredeclarealigner.cli.Main
import gal.citius.dataawaredeclarealigner.cli.log.graphvizCliCommon
import gal.citius.dataawaredeclarealigner.model.readers.decl.MyLiftToSyntaxTreeTransformer
import gal.citius.dataawaredeclarealigner.smt.toSmtLib2
import gal.citius.dataawaredeclarealigner.util.graphviz.toGraphvizGen

import io.ksmt.KContext

class ConstraintPrint : SuspendingCliktCommand("print") {
    /**
     * choice rejects any other value at parse time, and default applies when the option is absent.
     */
    val format by option("--format", help = "Output format")
        .choice("default", "smt-lib2", "graphviz")
        .default("default")


    override suspend fun run() {
        KContext().use { ctx ->
            val cmd = currentContext.parent?.command as? Constraint
                ?: error("The ConstraintPrint command must be a subcommand of Constraint")
            (when (format) {
                "smt-lib2" ->
                    cmd.constraint(ctx).joinToString("\n") {
                        // When toSmtLib2 returns null, the fallback shows the failing item.
                        it.toSmtLib2() ?: "<fail: $it>"
                    }

                "graphviz" -> {
                    // The grammar is lifted to a syntax-tree grammar with the custom transformer,
                    // so this branch renders the parse tree rather than the parsed constraint
                    // objects.
                    graphvizCliCommon {
                        cmd.grammar(ctx)
                            .liftToSyntaxTreeGrammar(transformer = MyLiftToSyntaxTreeTransformer())
                            .parseToEnd(cmd.constraintSource)
                            .toGraphvizGen()
                    }
                    // Null makes the trailing let skip the info log.
                    null
                }


                "default" -> cmd.constraint(ctx).toString()
                else -> error("Unknown format: $format")
            })?.let { with(Main) { info(it) } }
        }

    }
}
