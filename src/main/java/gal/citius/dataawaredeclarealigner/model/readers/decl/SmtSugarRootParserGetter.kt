/*
 * Gives back the wrapped grammar's rootParser, reading the property afresh on each call.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal class SmtSugarRootParserGetter(private val receiver: ConstraintsGrammar) {
    fun get() = receiver.rootParser
}
