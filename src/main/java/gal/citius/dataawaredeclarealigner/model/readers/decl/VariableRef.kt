/*
 * Identifies a variable by an optional namespace and a name, both passed through safeLabel when
 * built from raw strings, so it can become an SMT constant or be printed. canonicalString puts
 * each part in angle brackets and joins them with a dot. fromCanonicalString parses that form
 * back, and allStrings lists other spellings that may denote the same variable.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.log.easyXesShortcuts
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.expr.KApp
import io.ksmt.sort.KSort

/**
 * A reference to a variable, optionally qualified by a namespace.
 */
class VariableRef private constructor(
    val namespace: String? = null, // null when the reference has no namespace.
    val name: String,
) {

    /**
     * Builds a reference whose namespace and name are made safe as SMT symbols.
     * [ignoreMe] only tells this constructor apart from the primary one.
     */
    constructor(namespaceRaw: String?, nameRaw: String, ignoreMe: Boolean = true) :
        this(namespaceRaw?.let { safeLabel(it) }, safeLabel(nameRaw))

    /**
     * Throws IllegalStateException when namespace is null; namespace "e" and name "x" give
     * "<e>.<x>".
     */
    fun canonicalString(): String {
        return (namespace ?: error("Canonical string of a variable ref without the namespace!"))
            .let { "${canonicalLabel(it)}.${canonicalLabel(name)}" }
    }

    /**
     * Uses the canonical string as the constant's symbol, so equal refs yield the same constant
     * for a given sort.
     */
    fun <T: KSort> toExpr(sort: T): KApp<T, *> {
        return sort.ctx.mkConst(canonicalString(), sort)
    }

    /** Generate possible representations of this. */
    fun allStrings(): Set<String> {
        // Throws if namespace is null; unbracketed forms are added only for parts that need no
        // HTML escaping.
        return setOf(
            canonicalString()) +
                (if(!Gv.escapeHtmlNeeded(namespace!!)) setOf("${safeLabel(namespace)}.${canonicalLabel(name)}") else setOf()) +
                (if(!Gv.escapeHtmlNeeded(name)) setOf("${canonicalLabel(namespace)}.${safeLabel(name)}") else setOf()) +
                (if(!Gv.escapeHtmlNeeded(namespace) && !Gv.escapeHtmlNeeded(name)) setOf("${safeLabel(namespace)}.${safeLabel(name)}") else setOf()) +
                setOf(canonicalLabel(name)) +
                (if(!Gv.escapeHtmlNeeded(name)) setOf(safeLabel(name)) else setOf()) +
                easyXesShortcuts.entries.flatMap {
                    // Where a shortcut's value occurs in the name, it is replaced by the key and
                    // that copy's variants are added recursively.
                    val newName = name.replace(it.value, it.key)
                    if (newName != name) copy(name = newName).allStrings() else setOf()
                }
    }

    /**
     * Goes through the secondary constructor, so both parts pass through safeLabel again.
     */
    fun copy(namespace: String? = this.namespace, name: String = this.name): VariableRef {
        return VariableRef(namespaceRaw = namespace, nameRaw = name)
    }

    override fun equals(other: Any?): Boolean {
        return other is VariableRef && namespace == other.namespace && name == other.name
    }

    override fun hashCode(): Int {
        return 31 * (namespace?.hashCode() ?: 0) + name.hashCode()
    }

    override fun toString(): String {
        return if(namespace != null)
            canonicalString()
        else
            canonicalLabel(name)
    }

    companion object {
        /** Loose equivalent than canonicalString, but creating the VariableRef. */
        fun fromCanonicalString(canonicalString: String): VariableRef {
            // A dot inside either part gives more than two pieces and hits the error branch.
            val split = canonicalString.split(".")
            return when(split.size) {
                1 -> VariableRef(namespaceRaw = null, nameRaw = Gv.unescapeHtml(split[0].removeSurrounding("<", ">")))
                2 -> VariableRef(namespaceRaw = Gv.unescapeHtml(split[0].removeSurrounding("<", ">")), nameRaw = Gv.unescapeHtml(split[1].removeSurrounding("<", ">")))
                else -> error("Invalid canonical string for a variable ref: $canonicalString")
            }
        }

        fun safeLabel(label: String): String = label.replace(smtInvalidSymbolRegex, "?")
        fun canonicalLabel(label: String): String = "<${safeLabel(label)}>"

    }

}
