package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.or
import com.github.h0tk3y.betterParse.combinators.use
import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.lexer.DefaultTokenizer
import com.github.h0tk3y.betterParse.lexer.Token
import com.github.h0tk3y.betterParse.lexer.TokenMatchesSequence
import com.github.h0tk3y.betterParse.lexer.Tokenizer
import com.github.h0tk3y.betterParse.lexer.regexToken
import com.github.h0tk3y.betterParse.parser.Parser

import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant

/**
 * Literal values as Kotlin values: [Boolean], [BigInteger], [BigDecimal] and [String] (quoted, with
 * the escapes that `Gv.safeLabel` writes). ConstraintsGrammar registers these tokens ahead of its own.
 *
 * Parsed on its own (the values of the short log format, written unquoted), a text that is not
 * exactly one literal is read whole: as a signed number, an [Instant] or else a plain [String].
 */
object LiteralsGrammar : Grammar<Any>() {
    // Word boundaries, so that identifiers such as trueValue are not lexed as a boolean
    val literalTrue by regexToken("\\btrue\\b")
    val literalFalse by regexToken("\\bfalse\\b")
    // Must precede literalInteger, or "3.5" would lex as 3 followed by ".5"
    val literalDecimal by regexToken("[0-9]+\\.[0-9]+")
    val literalInteger by regexToken("[0-9]+")
    val literalString by regexToken("\"(?:[^\"\\\\]|\\\\.)*\"")

    // Not registered, so ConstraintsGrammar never lexes it: only this grammar's own tokenizer emits it
    val literalUnquoted = regexToken("literalUnquoted", "[\\s\\S]+")

    val booleanLiteral: Parser<Boolean> by (literalTrue or literalFalse) use { type == literalTrue }
    val decimalLiteral: Parser<BigDecimal> by literalDecimal use { BigDecimal(text) }
    val integerLiteral: Parser<BigInteger> by literalInteger use { BigInteger(text) }
    val stringLiteral: Parser<String> by literalString use { unescape(text.substring(1, text.length - 1)) }
    val unquotedLiteral: Parser<Any> by literalUnquoted use {
        text.toBigIntegerOrNull() ?: text.toBigDecimalOrNull()
            ?: runCatching { Instant.parse(text) }.getOrNull() ?: text
    }

    override val rootParser: Parser<Any> by
        booleanLiteral or decimalLiteral or integerLiteral or stringLiteral or unquotedLiteral

    /**
     * Lexes the whole input as one literal token, or else as one unquoted token; the empty input
     * is read as the empty quoted string.
     */
    override val tokenizer: Tokenizer = object : Tokenizer {
        override val tokens: List<Token> get() = this@LiteralsGrammar.tokens

        override fun tokenize(input: String): TokenMatchesSequence {
            if (input.isEmpty()) return tokenize("\"\"")
            val matches = DefaultTokenizer(tokens).tokenize(input)
            val single = matches.take(2).toList().singleOrNull()
            return if (single != null && single.type in tokens) matches
            else DefaultTokenizer(listOf(literalUnquoted)).tokenize(input)
        }
    }

    // Reverses Gv.safeLabel: \" and \\, \n (also \t, \r) and \uXXXX; any other escaped character stands for itself
    private fun unescape(s: String): String =
        Regex("\\\\(?:u([0-9a-fA-F]{4})|(.))", RegexOption.DOT_MATCHES_ALL).replace(s) {
            val (hex, c) = it.destructured
            when {
                hex.isNotEmpty() -> hex.toInt(16).toChar().toString()
                c == "n" -> "\n"
                c == "t" -> "\t"
                c == "r" -> "\r"
                else -> c
            }
        }
}
