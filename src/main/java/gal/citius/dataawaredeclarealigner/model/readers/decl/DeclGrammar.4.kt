package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.grammar.Grammar
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KIntSort

class DeclGrammar(private val ctx: KContext): Grammar<Model>() {

    /**
     * Each command returns an updated copy of the Aggregator and leaves the receiver unchanged.
     */
    sealed class AggregatorCmd {
        abstract fun Aggregator.applyCmd(): Aggregator
        /** toString() without the getLastAggregator entries. */
        fun toPrettyString() = toString().replace(Regex(", getLastAggregator=[^)]*"), "")
    }

    data class CmdActivity(val ctx: KContext, val name: String): AggregatorCmd () {
        override fun Aggregator.applyCmd(): Aggregator = this.copy(
            activities = this.activities + Activity(this.ctx, name)
        )
    }

    data class CmdBinding(val activityName: String, val attributeNames: List<String>): AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            // Names in traceAliases bind attributes to the shared trace activity. Any other
            // unknown name gets a fresh Activity, which the copy below adds, so a binding also
            // declares its activity.
            val referenceTo = if (this.traceAliases.contains(activityName)) {
                this.traceActivity
            } else {
                this.activityOrNull(activityName) ?: Activity(this.ctx, activityName)
            }
            // dataDomain is a map name-> dataDomain that represents a variable assignment
            val newDataDomain: Map<String, DataDomain<*>> = attributeNames.associateWith {
                // Redefining an attribute the activity already has fails the parse. A name
                // repeated within attributeNames collapses to one map entry.
                if (referenceTo.attributes.containsKey(it)) {
                    throw MParsingFailureThrowable("Attribute $it already defined in activity $activityName")
                }
                // Every new attribute starts with the aggregator's unsetDomainSort.
                DataDomain(this.unsetDomainSort)
            }
            val mergedDataDomain = referenceTo.attributesRaw + newDataDomain
            val newAct = referenceTo.copy(attributes = mergedDataDomain)
            // the replaced activity is dropped by identity
            return this.copy(activities = this.activities.filterTo(mutableSetOf()) { it !== referenceTo } + newAct)
        }
    }

    data class CmdActivityCosts(val activityName: String,
                                val costLog: KExpr<KIntSort>,
                                val costModel: KExpr<KIntSort>) : AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            // Costs need the activity to exist already. Unlike a binding, this command never
            // creates one.
            val act = this.activityOrNull(activityName) ?: throw MParsingFailureThrowable("Activity $activityName not found")
            val newAct =act.copy(
                costLog = costLog,
                costModel = costModel
            )
            // the replaced activity is dropped by identity
            return this.copy(activities = this.activities.filterTo(mutableSetOf()) { it !== act } + newAct)
        }
    }

    data class CmdConstraint(
        val constraint: Constraint): AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            return this.copy(
                constraints = this.constraints + constraint,
            )
        }
    }

    /**
     * Only advances pConsIndex by one. Activities and constraints stay untouched.
     */
    object CmdConstraintConsumeArg: AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator = this.copy(
            pConsIndex = this.pConsIndex + 1,
        )
    }
}
