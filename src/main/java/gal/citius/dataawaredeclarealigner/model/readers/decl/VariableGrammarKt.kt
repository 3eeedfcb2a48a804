@file:JvmName("VariableGrammarKt")

package gal.citius.dataawaredeclarealigner.model.readers.decl

const val smtValidSymbolChars =
    "a-zA-Z0-9" +
    "~!@\$%^&*_+=" +
    "<>" +
    "." +
    "?/" +
    "|\\-"    // dash escaped for use inside a regex character class

/**
 * Matches one character that cannot appear in an SMT symbol.
 */
val smtInvalidSymbolRegex = "[^$smtValidSymbolChars]".toRegex()
