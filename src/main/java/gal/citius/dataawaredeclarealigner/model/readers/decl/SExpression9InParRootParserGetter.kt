/*
 * Returns the given grammar's rootParser, looked up again on every get call.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal class SExpression9InParRootParserGetter(private val receiver: ConstraintsGrammar) {
    fun get() = receiver.rootParser
}
