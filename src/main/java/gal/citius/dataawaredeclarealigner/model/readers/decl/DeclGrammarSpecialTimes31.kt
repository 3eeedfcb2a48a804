/*
 * Returns the first list element cast to String and drops the rest.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object DeclGrammarSpecialTimes31 : (List<*>) -> String {
    override fun invoke(it: List<*>) = it[0] as String
}
