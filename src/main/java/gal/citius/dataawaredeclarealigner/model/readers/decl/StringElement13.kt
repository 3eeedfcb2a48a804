/*
 * Returns the list's first element cast to a String; a null element throws.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object StringElement13: (List<*>) -> String {
    override operator fun invoke(list: List<*>) = list[0] as String
}
