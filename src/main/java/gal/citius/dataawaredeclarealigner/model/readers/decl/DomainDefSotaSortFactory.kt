/*
 * Builds a DataDomain over the arithmetic sort supplied at construction and ignores the value it
 * is invoked with, so every call yields a domain of that same sort.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.sort.KArithSort

class DomainDefSotaSortFactory(private val sort: KArithSort): (Any?) -> DataDomain<*> {
    override fun invoke(p1: Any?): DataDomain<*> {
        return DataDomain(sort)
    }
}
