/*
 * Describes the kind, optional direction and allowed count range of target events.
 */
package gal.citius.dataawaredeclarealigner.aligner.io.model

import kotlin.ranges.IntRange

interface IAlignerConstraintMeta {
    val tgtKind: AlignerConstraintMeta.RangeKind
    val tgtDir: AlignerConstraintMeta.RangeDir?
    val tgtCount: IntRange
}
