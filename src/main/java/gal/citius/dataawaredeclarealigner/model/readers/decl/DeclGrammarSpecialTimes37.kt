/*
 * Unwraps a single-element result. The first list element is returned as a pair of constraint
 * constructor metadata and an optional Int, and anything after it is dropped.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Constraint.Companion.ConstraintConstructorMetadata

internal object DeclGrammarSpecialTimes37 : (List<*>) -> Pair<ConstraintConstructorMetadata<Constraint>, Int?> {
    override fun invoke(it: List<*>): Pair<ConstraintConstructorMetadata<Constraint>, Int?> {
        return it[0] as Pair<ConstraintConstructorMetadata<Constraint>, Int?>
    }
}
