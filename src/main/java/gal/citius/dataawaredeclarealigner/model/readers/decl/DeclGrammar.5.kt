package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.grammar.Grammar
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.renameConsts
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

class DeclGrammar(private val ctx: KContext) : Grammar<Model>() {

    sealed class AggregatorCmd {
        abstract fun applyCmd(aggregator: Aggregator): Aggregator
        /**
         * Drops the getLastAggregator field from toString output, since a lambda prints no useful
         * text. The regex removes everything up to the next ')'.
         */
        fun toPrettyString(): String = toString().replace(Regex(""", getLastAggregator=[^)]*"""), "")
    }

    data class CmdDomain(
        val attributeName: String,
        val domain: DataDomain<KSort>,
        val forceOverwrite: Boolean
    ) :
        AggregatorCmd() {
        override fun applyCmd(aggregator: Aggregator): Aggregator {
            var result = aggregator
            result.attributeActivities(attributeName).forEach { activity ->
                val aggregator = result
                // Every activity returned must already hold this attribute, or this throws.
                val oldDomain = activity.attributesRaw[attributeName]!!
                // A domain may be set only once per activity, unless forceOverwrite is given. An
                // unset domain is marked by unsetDomainSort.
                if (oldDomain.sort != aggregator.unsetDomainSort && !forceOverwrite) throw MParsingFailureThrowable("Attribute $attributeName in activity ${activity.name} already defined")

                val pDomain = domain.copy(
                    constraints = domain.constraints.mapTo(mutableSetOf()) {
                        // Constraints written against the shared placeholder are rebound to this
                        // activity's own variable of the same attribute.
                        val replacer = VariableRef("__SHARED_ATTRIBUTE!", attributeName)
                        renameConsts(it, mapOf(replacer.canonicalString() to (VariableRef(activity.name, attributeName) to domain.sort)))
                    }
                )

                val newAct = activity.copy(attributesRaw = activity.attributesRaw + (attributeName to pDomain))
                // Matches by identity, so only this exact instance is replaced, even if another
                // activity is equal to it.
                val others = aggregator.activities.filter { it !== activity }.toSet()
                result = aggregator.copy(activities = others + newAct, constructorMeta = null)
            }
            return result
        }
    }

    data class CmdExprContextConstraint(
        val constructorMeta: Constraint.Companion.ConstraintConstructorMetadata<Constraint>,
        val activations: Set<Activity>?,
        val targets: Set<Activity>?,
        val getLastAggregator: () -> Aggregator,
    ) : AggregatorCmd() {
        // Leaves any domain context and resets the last aggregator field to 0
        override fun applyCmd(aggregator: Aggregator): Aggregator =
            aggregator.copy(
                aggregator.component1(),
                aggregator.component2(),
                aggregator.component3(),
                aggregator.component4(),
                null,
                aggregator.component6(),
                constructorMeta,
                activations,
                targets,
                0
            )
    }

    data class CmdExprContextDomain(
        val attributeName: String, val isCost: Boolean, val getLastAggregator: () -> Aggregator
    ) : AggregatorCmd() {
        override fun applyCmd(aggregator: Aggregator): Aggregator =
            aggregator.copy(
                attributeName = attributeName,
                isCost = isCost
            )
    }

    data class CmdTrace(val alias: String, val ctx: KContext) : AggregatorCmd() {
        override fun applyCmd(aggregator: Aggregator): Aggregator =
            aggregator.copy(
                traceAliases = aggregator.traceAliases + alias,
                activities = aggregator.activities + Activity(
                    aggregator.ctx, "__trace__|"
                ),
                attributeName = null,
                constructorMeta = null
            )
    }

    companion object {
        /**
         * With several activities, keeps only the attributes every one of them holds and names the
         * result "__SHARED_ATTRIBUTE!". With one activity it is returned as is. An empty set
         * throws here, before reduce could fail without a message.
         */
        fun Aggregator.singleActivityForDomainExpression(workActivities: Set<Activity>): Activity {
            val newActName =
                if (workActivities.size > 1) "__SHARED_ATTRIBUTE!" else (workActivities.singleOrNull()?.name
                    ?: throw MParsingFailureThrowable("No activity found"))
            return workActivities.reduce { acc, act ->
                acc.copy(attributesRaw = acc.attributesRaw.filterKeys { act.attributesRaw.containsKey(it) })
                    .renamed(newActName)
            }
        }
    }
}
