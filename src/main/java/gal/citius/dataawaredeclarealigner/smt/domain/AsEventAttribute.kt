package gal.citius.dataawaredeclarealigner.smt.domain

import gal.citius.dataawaredeclarealigner.log.EventAttribute
import io.ksmt.sort.KSort

/**
 * Anything that stands for a single event attribute value (the value itself, or a domain fixed to it).
 */
interface AsEventAttribute<out N : Comparable<@UnsafeVariance N>, out S : KSort> : ToHtmlString {
    val attr: EventAttribute<N, S>
}
