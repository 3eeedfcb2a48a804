package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.*
import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.grammar.parser
import com.github.h0tk3y.betterParse.lexer.literalToken
import com.github.h0tk3y.betterParse.lexer.regexToken
import com.github.h0tk3y.betterParse.parser.Parser
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv

object VariableGrammar : Grammar<VariableRef>() {
    // Tokens
    val dot by literalToken(".")
    val lt by literalToken("<")
    val gt by literalToken(">")
    val pipe by literalToken("|")
    val colon by literalToken(":")
    // Any valid SMT symbol character except '.', '<', '>' and '|'
    val label by regexToken("[${Regex("[.<>|]").replace(smtValidSymbolChars, "")}]+")

    /* rules */
    // Labels are either plain or delimited by < >. Delimited labels are HTML-unescaped
    // and may be made of several parts joined by '.' or ':'
    val varQuotedLabel by -lt * leftAssociative((label use { Gv.unescapeHtml(text) }), dot or colon) { l1, op, l2 -> "$l1${op.text}$l2" } * -gt
    val varLabel: Parser<String> by (label use { text }) or parser(::varQuotedLabel)

    // Variable references can be global or namespaced
    val globalVariable by varLabel use { VariableRef(null, this) }
    /**
     * Example: '<a.b>.c' gives VariableRef("a.b", "c"), because a dot inside < > belongs to the
     * quoted label.
     */
    val namespacedVariable by (varLabel * -dot * varLabel) use { VariableRef(t1, t2) }
    /**
     * Namespaced is tried first: 'or' keeps the first success, so the global rule would stop at
     * 'a' in 'a.b' and leave '.b' unparsed.
     */
    override val rootParser: Parser<VariableRef> by namespacedVariable or globalVariable
}
