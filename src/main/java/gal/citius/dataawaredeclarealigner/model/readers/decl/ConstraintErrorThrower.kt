/*
 * Throws MParsingFailureThrowable carrying the given message, so invoking it never returns
 * normally.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

data object ConstraintErrorThrower : (String) -> Nothing {
    override fun invoke(p1: String): Nothing {
        throw MParsingFailureThrowable(p1)
    }
}
