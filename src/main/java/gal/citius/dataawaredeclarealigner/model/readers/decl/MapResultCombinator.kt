/*
 * Wraps another better-parse parser and post-processes its successful value into a fresh
 * ParseResult. Inner failures are returned without running transform. When transform returns an
 * MParsed, it is given the inner parser's nextPosition, so transforms need not track token
 * positions themselves.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.lexer.TokenMatchesSequence
import com.github.h0tk3y.betterParse.parser.ErrorResult
import com.github.h0tk3y.betterParse.parser.ParseResult
import com.github.h0tk3y.betterParse.parser.Parsed
import com.github.h0tk3y.betterParse.parser.Parser

import io.github.oshai.kotlinlogging.KotlinLogging

// Maps the inner parser's result; exceptions thrown by the transform become parse failures.
internal open class MapResultCombinator<A, out T>(
    internal val innerParser: Parser<A>,
    internal val transform: (A) -> ParseResult<T>,
) : Parser<T> {
    override fun tryParse(tokens: TokenMatchesSequence, fromPosition: Int): ParseResult<T> {
        return when (val innerResult = innerParser.tryParse(tokens, fromPosition)) {
            is ErrorResult -> innerResult
            is Parsed -> try {
                transform(innerResult.value)
            } catch (e: Throwable) {
                // MParsingFailureThrowable keeps its message. Any other throwable is logged as a
                // warning, and its message, or "Unknown error" when that is null, becomes the
                // failure.
                when (e) {
                    is MParsingFailureThrowable -> e.toMParsingFailure()
                    else -> {
                        logger.warn { "Unexpected exception during parsing: $e. Probably a new bug :)" }
                        MParsingFailureThrowable(e.message ?: "Unknown error").toMParsingFailure()
                    }
                }
            }.let {
                // Only MParsed results are repositioned; errors and other Parsed types from
                // transform are returned unchanged.
                when (it) {
                    is MParsed<T> -> it.copy(nextPosition = innerResult.nextPosition)
                    else -> it
                }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
