/*
 * Casts the first element of a parsed value list to String.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object StringMapper : (List<Any?>) -> String by { a ->
    a[0] as String
}
