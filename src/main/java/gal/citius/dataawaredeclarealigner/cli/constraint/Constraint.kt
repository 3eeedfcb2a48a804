/*
 * Defines the `constraint` command, which holds the constraint text and works out which activities
 * the constraint is parsed against, while its `print` subcommand produces the output. With --demo,
 * the activities are the built-in demo list. Otherwise they come from the model option's loader,
 * or an empty list when no model is given. Each accessor rebuilds from the given KContext along
 * the chain reachable, grammar, constraint, so the caller must keep that context open while using
 * the results.
 */
package gal.citius.dataawaredeclarealigner.cli.constraint

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.h0tk3y.betterParse.grammar.parseToEnd

import gal.citius.dataawaredeclarealigner.cli.model.optionModel
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.readers.decl.ConstraintsGrammar
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain

import io.ksmt.KContext

class Constraint : SuspendingCliktCommand() {
    val useDemoActivities by option("--demo", help = "Use demo activities").flag()
    val modelSource by optionModel(false)
    val constraintSource by option("-c", "--constraint", help = "Load constraint from string").required()

    init {
        subcommands(ConstraintPrint())
    }

    /**
     * modelSource is a nullable pair whose second element loads the model for the context, so this
     * yields null when no model option is set.
     */
    fun parsedModel(ctx: KContext) = modelSource?.second?.invoke(ctx)

    /**
     * --demo takes precedence over any model option, and orEmpty turns the null case into an empty
     * activity list.
     */
    fun reachable(ctx: KContext) =
        if (useDemoActivities) {
            demoActivities(ctx)
        } else {
            parsedModel(ctx)?.activities
        }.orEmpty()

    /**
     * The activities are passed as a lambda rather than a list, so reachable runs only when the
     * grammar invokes it.
     */
    fun grammar(ctx: KContext) =
        ConstraintsGrammar(ctx) { reachable(ctx) }

    /**
     * parseToEnd throws when the text does not match the grammar or leaves unconsumed input.
     */
    fun constraint(ctx: KContext) =
        grammar(ctx).parseToEnd(constraintSource)

    /**
     * Left empty, because the work is done by the subcommand, which reads these options through
     * its parent.
     */
    override suspend fun run() {
    }

    companion object {
        /**
         * Activity A carries one boolean and two integer attributes, and B carries one real
         * attribute; both also carry an integer attribute under the safeLabel form of the
         * timestamp key.
         */
        fun demoActivities(ctx: KContext) =
            with(ctx) {
                listOf(
                    Activity(ctx,
                        "A", attributesRaw =
                        mapOf(
                            "mBool" to DataDomain(ctx.boolSort),
                            "mInt" to DataDomain(ctx.intSort),
                            "integer" to DataDomain(ctx.intSort),
                            VariableRef.safeLabel("time:timestamp") to
                                    DataDomain(ctx.intSort),
                        )
                    ),
                    Activity(ctx,
                        "B", attributesRaw =
                        mapOf(
                            "mReal" to DataDomain(ctx.realSort),
                            VariableRef.safeLabel("time:timestamp") to
                                    DataDomain(ctx.intSort),
                        )
                    )
                )
            }
    }

}
