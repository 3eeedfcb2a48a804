/*
 * Casts the first list element to DeclGrammar.AggregatorCmd; any further elements are ignored.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object AggregatorCmdMapper : (List<Any?>) -> DeclGrammar.AggregatorCmd by { a ->
    a[0] as DeclGrammar.AggregatorCmd
}
