/*
 * Takes the first element of a parsed value list and casts it to DeclGrammar.AggregatorCmd.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal object AggregatorCmdCastMapper : (List<Any?>) -> DeclGrammar.AggregatorCmd by { a ->
    a[0] as DeclGrammar.AggregatorCmd
}
