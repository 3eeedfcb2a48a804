package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.grammar.Grammar
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.renameConsts
import io.ksmt.KContext
import io.ksmt.expr.KExpr

data class DeclGrammar(val ctx: KContext, val finalChecks: Boolean) : Grammar<Model>() {

	// Renames the variables of the placeholder activity "A" or "T" in the given expressions
	// to the attributes of the single activity standing for it. "A" refers to the targets
	// when the constraint is always enabled, and to the activations otherwise.
	// If there is no single such activity, the expressions are returned unchanged.
	private fun remap(
		meta: Constraint.Companion.ConstraintConstructorMetadata<Constraint>,
		targets:        Set<Activity>?,
		activations:    Set<Activity>?,
		toMap:          Set<KExpr<*>>?,
		fromActName:    String
	): Set<KExpr<*>>? {
		// Get the set for determining the source activity
		val source = when (fromActName) {
			"A"  -> (if (meta.isAlwaysEnabled()) targets else activations)?.singleOrNull() ?: return toMap
			"T"  -> targets?.singleOrNull() ?: return toMap
			else -> throw MParsingFailureThrowable("Invalid act name: $fromActName")
		}

		// Placeholder names map to the real activity's variables. A null toMap stays null.
		return source.attributes
			.map { (attrName, d) ->
				Pair(
					// Placeholder variable name -> replacing variable and its sort
					VariableRef(fromActName, attrName).canonicalString(),
					Pair(VariableRef(source.name, attrName), d.sort)
				)
			}
			.toMap()
			.let { strToVars -> toMap?.mapTo(LinkedHashSet()) { renameConsts(it, strToVars) } }
	}

	// Our parse results
	data class Aggregator(
		val ctx: KContext,
		val traceAliases:   Set<String>                                                  = emptySet(),
		val activities:     Set<Activity>                                                = emptySet(),
		val constraints:    Set<Constraint>                                              = emptySet(),
		val pAttrName:      String?                                                      = null,
		val pAttrIsCost:    Boolean                                                      = false,
		val pConsMeta:      Constraint.Companion.ConstraintConstructorMetadata<Constraint>? = null,
		val pConsAct:       Set<Activity>?                                               = null,
		val pConsTgt:       Set<Activity>?                                               = null,
		val pConsIndex:     Int                                                          = -1
	) {
		val unsetDomainSort = ctx.mkFpRoundingModeSort()

		// Lookups over the current activities
		fun activityOrNull(name: String)       = activities.singleOrNull { it.name == name }
		/**
		 * Duplicate names count as not found.
		 */
		fun activity(name: String)             = activityOrNull(name) ?: throw MParsingFailureThrowable("Activity $name not found (or ambiguous)")
		fun getTraceActivity()                 = activities.singleOrNull { it.name.startsWith("__trace__|") } ?: throw MParsingFailureThrowable("No trace activity found")
		fun attributeActivities(name: String)  = activities.filterTo(mutableSetOf()) { name in it.attributesRaw }

		fun toModel()          = Model(constraints, activities)
		override fun toString() = toModel().toPrettyString(true)

		fun isParsingDomain() = pAttrName != null
		fun isParsingConstraint() = pConsMeta != null

		// Activities whose attributes may be referenced by the expression being parsed
		fun reachable() : Set<Activity> {
			// Domain parsing is checked first and takes precedence over constraint parsing.
			if (isParsingDomain()) {
				val toReduce = singleActivityForDomainExpression(this, attributeActivities(pAttrName!!))
				val extendedDomain =
					if (!pAttrIsCost) {
						toReduce.attributesRaw
					} else {
						// A cost attribute also gets a "^" variant over the same domain as the
						// attribute.
						toReduce.attributesRaw + mapOf(
							pAttrName to toReduce.attributesRaw[pAttrName]!!,
							"${pAttrName}^" to toReduce.attributesRaw[pAttrName]!!
						)
					}

				return setOf(toReduce.copy(attributes = extendedDomain))
			}
			if (isParsingConstraint()) {
				val act = (pConsAct ?: emptySet()).toMutableSet()
				// The "A" alias is added only when exactly one activation exists, so "A" is never
				// ambiguous.
				if (act.size == 1)
					act.add(act.single().renamed("A"))

				val tgt = (pConsTgt ?: emptySet()).toMutableSet()
				val meta = pConsMeta!!
				// Always-enabled constraints resolve "A" against targets, the same choice remap
				// makes, so activations join the target set here.
				if (meta.isAlwaysEnabled())
					tgt.addAll(act)
				// The size is counted after that merge, so activations also count toward the
				// single-target test.
				if (tgt.size == 1)
					tgt.single().let { toRename ->
						tgt.add(toRename.renamed("T"))
						if (meta.isAlwaysEnabled())
							tgt.add(toRename.renamed("A"))
					}

				// Every target, aliases included, also gets a "^" copy, so expressions can refer
				// to both forms.
				val expanded =
					// Now we add both tasks and tasks^.
					tgt.flatMapTo(mutableSetOf()) { listOf(it, it.renamed("${it.name}^"))}


				// Argument 2 sees both activations and targets, as do arguments 0 and 1 when the
				// constraint is always enabled. Otherwise 0 sees only activations and 1 only
				// targets. Any other index, including the default -1, fails.
				if (pConsIndex == 2 || (pConsIndex <= 2 && meta.isAlwaysEnabled())) {
					return act + expanded
				} else if (pConsIndex == 0) {
					return act
				} else if (pConsIndex == 1) {
					return expanded
				} else {
					throw MParsingFailureThrowable("Invalid constraint argument index $pConsIndex")
				}
			}
			// Outside a domain or constraint, no attributes can be referenced.
			return emptySet()
		}
	}
}
