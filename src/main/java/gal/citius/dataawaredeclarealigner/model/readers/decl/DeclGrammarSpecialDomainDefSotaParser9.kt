package gal.citius.dataawaredeclarealigner.model.readers.decl

/**
 * Passes the first parsed element through as is, with no type check.
 */
object DeclGrammarSpecialDomainDefSotaParser9 : (List<Any?>) -> Any? {
    override fun invoke(it: List<Any?>): Any? {
        val a = it[0]
        return a
    }
}
