/*
 * Returns the first element of a parsed list and ignores the rest; an empty list throws
 * IndexOutOfBoundsException.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

data object DomainDefSotaTimes1 : (List<Any?>) -> Any? {
    override fun invoke(p1: List<Any?>): Any? {
        val (b) = p1
        return b
    }
}
