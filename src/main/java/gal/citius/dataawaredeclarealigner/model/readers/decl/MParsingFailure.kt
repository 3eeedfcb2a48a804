/*
 * Parse error result that carries only a message string.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.parser.ErrorResult

internal data class MParsingFailure(val msg: String) : ErrorResult()
