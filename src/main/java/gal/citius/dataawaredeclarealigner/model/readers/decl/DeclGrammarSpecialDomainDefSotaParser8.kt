package gal.citius.dataawaredeclarealigner.model.readers.decl

/**
 * Returns the first element of a parsed sequence unchanged, without casting.
 */
object DeclGrammarSpecialDomainDefSotaParser8 : (List<Any?>) -> Any? {
    override fun invoke(it: List<Any?>): Any? {
        val b = it[0]
        return b
    }
}
