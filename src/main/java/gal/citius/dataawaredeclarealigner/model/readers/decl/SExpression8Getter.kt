/*
 * Reads sExpression8 from the given grammar each time get is called.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal class SExpression8Getter(private val receiver: ConstraintsGrammar) {
    fun get() = receiver.sExpression8
}
