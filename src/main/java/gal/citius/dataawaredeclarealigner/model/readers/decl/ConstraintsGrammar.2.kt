package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.separated
import com.github.h0tk3y.betterParse.parser.Parser

import gal.citius.dataawaredeclarealigner.log.easyXesShortcuts
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain

import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KSort

// Parses one or more terms separated by operators and folds them left-associatively.
inline fun <reified T, reified S> tryLeftAssociative(term: Parser<T>, operator: Parser<S>, noinline transform: (T, S, T) -> T): Parser<T> =
    separated(term, operator).useResult { MParsed(reduce(transform)) }

@Suppress("UNCHECKED_CAST")
private val KContext.minusOneExpr get() = mkIntNum(-1) as KExpr<KArithSort>
@Suppress("UNCHECKED_CAST")
private val KContext.zeroExpr get() = mkIntNum(0) as KExpr<KArithSort>

/**
 * Resolves a reference to exactly one attribute of a reachable activity and returns it as an
 * expression of that attribute's sort; throws MParsingFailureThrowable when none or several match.
 */
fun ConstraintsGrammar.validateRef(ref: VariableRef): KExpr<*> {
    val activities = getReachableActivities()
    val allCollisions: List<Triple<Activity, String, DataDomain<KSort>>> = activities
        .flatMap { a ->
            if (ref.namespace != null && a.name != ref.namespace) emptyList()
            else
                a.attributes.entries
                    .filter { attr ->
                        val attrLabelIsAliased = easyXesShortcuts[ref.name]
                            ?.let { VariableRef.safeLabel(it) } ?: ref.name
                        // An XES shortcut name is compared through its aliased label; any other
                        // name is compared as written.
                        attr.key == attrLabelIsAliased
                    }
                    .map { Triple(a, it.key, it.value) }
        }

    // Keeps the first match and drops matches from its "^" counterpart or from A, T, A^ and T^, so
    // an attribute on both X and X^ resolves once.
    val collisions = allCollisions.filter { (act, _, _) -> filterCollisionCommon(act, allCollisions) }
    if (collisions.isEmpty()) throw MParsingFailureThrowable("The referenced data attribute $ref " +
            "is not known in this context which knows " +
            "${activities.joinToString(", ") { it.name }}...")
    if (collisions.size > 1) throw MParsingFailureThrowable("The referenced data attribute $ref " +
            "is ambiguous in this context which knows " +
            "${activities.joinToString(", ") { it.name }}...")
    val (refActivity, refName, refDomain) = collisions.single()
    // Qualifies the reference with the matched activity name, even when it was written without a
    // namespace.
    return ref.copy(refActivity.name, refName).toExpr(refDomain.sort)
}

// special case for the [A, T] renamings.
fun filterCollisionCommon(act: Activity, acts: List<Triple<Activity, String, DataDomain<KSort>>>): Boolean =
    if (act == acts[0].first) true
    else if (act.name != acts[0].first.name + "^" && act.name + "^" != acts[0].first.name &&
        !listOf("A", "T").flatMap { listOf(it, "$it^") }.contains(act.name)) true
    else false
