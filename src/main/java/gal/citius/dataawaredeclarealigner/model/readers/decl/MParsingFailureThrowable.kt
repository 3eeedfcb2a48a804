/*
 * Throwable form of a parse failure, turned back into MParsingFailure by toMParsingFailure.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

internal data class MParsingFailureThrowable(val msg: String) : Throwable(msg) {
    fun toMParsingFailure() = MParsingFailure(msg)
}
