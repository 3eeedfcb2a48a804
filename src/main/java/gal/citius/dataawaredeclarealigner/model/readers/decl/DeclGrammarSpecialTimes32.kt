/*
 * Returns the first list element cast to String and ignores later ones.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object DeclGrammarSpecialTimes32 : (List<*>) -> String {
    override fun invoke(it: List<*>) = it[0] as String
}
