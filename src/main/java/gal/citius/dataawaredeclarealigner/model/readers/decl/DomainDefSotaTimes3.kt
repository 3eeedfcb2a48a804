/*
 * Yields the first element of the parsed list as is; later elements are ignored, and an empty list
 * throws.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

data object DomainDefSotaTimes3 : (List<Any?>) -> Any? {
    override fun invoke(p1: List<Any?>): Any? {
        val (a) = p1
        return a
    }
}
