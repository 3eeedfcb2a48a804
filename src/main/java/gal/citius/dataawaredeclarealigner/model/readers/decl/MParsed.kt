/*
 * Successful parse result holding a value; nextPosition stays -1 unless MapResultCombinator copies
 * in the inner parser's position.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.parser.Parsed

internal data class MParsed<out T>(
    override val value: T,
    override val nextPosition: Int = -1,
) : Parsed<T>()
