package gal.citius.dataawaredeclarealigner.smt

import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import io.ksmt.sort.KSort

private val smtLib2SimpleSymbol = Regex("""[a-zA-Z~!@$%^&*_+=<>.?/\-][a-zA-Z0-9~!@$%^&*_+=<>.?/\-]*""")

/**
 * Declares, as SMT-LIB2 `(declare-const …)` lines, every name an attribute of [activities] can be
 * written as (VariableRef.allStrings), and maps each name back to its canonical reference and
 * sort. A bare name shared by several activities goes to the first one unless the others are
 * only its "A"/"T" or "^" aliases; then it is ambiguous and left undeclared. A name with '|'
 * (the trace namespace) is quoted as Z3 writes and reads it, `|<__trace__\|>.<x>|`; names with
 * '\' are left out.
 */
fun declareConstSmtLib2(activities: Collection<Activity>): Pair<Map<String, Pair<VariableRef, KSort>>, String> {
    val candidates = LinkedHashMap<String, MutableList<Pair<Activity, Pair<VariableRef, KSort>>>>()
    activities.forEach { act ->
        act.attributes.forEach { (attrName, domain) ->
            val ref = VariableRef(act.name, attrName)
            ref.allStrings().forEach { candidates.getOrPut(it) { mutableListOf() }.add(act to (ref to domain.sort)) }
        }
    }
    val aliases = listOf("A", "T").flatMap { listOf(it, "$it^") }
    val mappings = candidates.mapNotNull { (name, all) ->
        val first = all.first().first
        val others = all.drop(1).filter { (act, value) ->
            value != all.first().second && act.name != first.name + "^" && act.name + "^" != first.name && act.name !in aliases
        }
        if (others.isNotEmpty() || '\\' in name) null else name to all.first().second
    }.toMap()
    val declarations = mappings.entries.joinToString("\n") { (name, value) ->
        val symbol = if (smtLib2SimpleSymbol.matches(name)) name else "|${name.replace("|", "\\|")}|"
        "(declare-const $symbol ${value.second})"
    }
    return mappings to declarations
}
