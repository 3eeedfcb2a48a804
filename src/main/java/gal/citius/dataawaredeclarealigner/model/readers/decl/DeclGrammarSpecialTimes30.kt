/*
 * Returns the first list element cast to String and ignores the rest.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object DeclGrammarSpecialTimes30 : (List<*>) -> String {
    override fun invoke(it: List<*>) = it[0] as String
}
