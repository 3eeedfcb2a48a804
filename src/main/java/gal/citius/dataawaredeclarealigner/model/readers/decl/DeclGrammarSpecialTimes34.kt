/*
 * Returns the first list element cast to String and drops later elements.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object DeclGrammarSpecialTimes34 : (List<*>) -> String {
    override fun invoke(it: List<*>) = it[0] as String
}
