package gal.citius.dataawaredeclarealigner.util.graphviz

/**
 * An object containing useful functions in order to label nodes and/or edges in [Graphviz](https://graphviz.org/) graphs
 */
object Gv {
    /**
     * A function that can be used to make ids safe for [Graphviz's node statements](https://graphviz.org/doc/info/lang.html), usually meaning, when the ID is unquoted, it wil be a valid ID.
     *
     * @param id The id to return safe
     * @return The id, if already safe, or the result of [safeLabel]
     */
    fun safeId(id: String): String {
        // Only ASCII letters, digits and underscore pass unquoted. Any other character, including
        // non-ASCII letters, sends the whole id through safeLabel, so it comes back quoted and
        // escaped. So does an empty id, a DOT keyword, or one that starts with a digit and is not
        // a number.
        for(c in id) if(c !in 'A'..'Z' && c !in 'a'..'z' && c !in '0'..'9' && c != '_')
            return safeLabel(id)
        if (id.isEmpty() || id.lowercase() in DOT_KEYWORDS || id[0] in '0'..'9' && !id.all { it in '0'..'9' })
            return safeLabel(id)
        return id
    }

    private val DOT_KEYWORDS = setOf("node", "edge", "graph", "digraph", "subgraph", "strict")

    /**
     * [safeId] called on the id.
     */
    @JvmName("safeIdExt")
    fun String.safeId(): String = safeId(this)

    /**
     * A function that should be used to make labels safe for [Graphviz's node statements](https://graphviz.org/doc/info/lang.html).
     *
     * @param label The label to make safe
     * @param textIsHtml Whether the text is HTML, and therefore it should be encased in a `<...>` content, or plain text, and it should be encased in `"`s
     * @return The label made safe for Graphviz
     */
    fun safeLabel(label: String, textIsHtml: Boolean = false): String = if(textIsHtml) safeLabel(label, "<" to ">") else safeLabel(label, "\"" to "\"")

    /**
     * [safeLabel] called on the label.
     */
    @JvmName("safeLabelExt")
    fun String.safeLabel(textIsHtml: Boolean = false): String = safeLabel(this, textIsHtml)

    /**
     * A function that should be used to escape "unsafe" HTML contents.
     *
     * @param html The HTML text to "safe"-ate
     * @param endOfEntity The token at the end of an entity, usually "`;`"
     * @param keepNewLines Whether to replace a new line `\n` with `<br/>` (when `true`) or to leave it as `\n`, in
     * which case the general [safeLabel] will still escape the raw new line `\n`
     */
    fun escapeHtml(html: String, endOfEntity: String = ";", keepNewLines: Boolean = true) =
        Regex("""["&<>\n]""").replace(html) {
            // Each match is a single character from the regex class, so one branch always applies;
            // for example "a<b" becomes "a&lt;b". With keepNewLines false the raw newline stays,
            // and safeLabel later turns it into the two characters \n.
            when(it.value) {
                "\n" -> if(keepNewLines) "<br/>" else "\n"
                "\"" -> "&quot$endOfEntity"
                "&" -> "&amp$endOfEntity"
                "<" -> "&lt$endOfEntity"
                ">" -> "&gt$endOfEntity"
                "?" -> "&#63;"
                else -> error("Impossible escape")
            }
        }

    /**
     * [escapeHtml] called on the HTML text.
     */
    @JvmName("escapeHtmlExt")
    fun String.escapeHtml(endOfEntity: String = ";", keepNewLines: Boolean = true) = escapeHtml(this, endOfEntity, keepNewLines)

    /**
     * Whether the [escapeHtml] function would need to escape any of `"`, `&`, `<` or `>` in the given text.
     *
     * @param html The HTML text to see if it needed to be "*safe*-ated" by the [escapeHtml] function
     */
    fun escapeHtmlNeeded(html: String) = Regex("""["&<>]""").containsMatchIn(html)

    /**
     * The reverse of the [escapeHtml] function
     */
    fun unescapeHtml(html: String, endOfEntity: String = ";") =
        Regex("""(?:&quot|&amp|&lt|&gt|&#63)$endOfEntity""").replace(html) {when {
            // The regex only matches these five entities followed by endOfEntity, so one branch
            // always applies. Replacement does not rescan its output, so "&amp;lt;" becomes
            // "&lt;", not "<".
            it.value == "&quot$endOfEntity" -> "\""
            it.value == "&amp$endOfEntity" -> "&"
            it.value == "&lt$endOfEntity" -> "<"
            it.value == "&gt$endOfEntity" -> ">"
            it.value == "&#63$endOfEntity" -> "?"
            else -> error("Impossible unescape")
        }}

    /**
     * A function for an HTML to label, but removing any HTML markup
     *
     * @param html The HTML markup to drop and to return the label
     * @return The final label, with any HTML markup dropped
     */
    fun dropHtml(html: String): String = unescapeHtml(Regex("""<[^>]*>""").replace(html, ""))

    /**
     * Inner function for [safeLabel], that escapes the label and encases it in the given quotes.
     *
     * @param label See base public [safeLabel] function [label][safeLabel] for description
     * @param quotes The start and end quotes of the new end result. If the first one is `"`, any `"` and `\` in the
     * label are escaped with a backslash
     * @return The label escaped and made safe for [Graphviz's node statements](https://graphviz.org/doc/info/lang.html)
     */
    private fun safeLabel(label: String, quotes: Pair<String, String>): String =
        (when(quotes.first) {
            "\"" -> label.replace(Regex("""["\\]""")) { "\\${it.value}" }
            else -> label
        }).map {when {
            // This mapping runs after the quote and backslash escaping. In the reverse order, the
            // backslash written here would be doubled.
            it == '\n' -> "\\n"
            it.isISOControl() -> "\\u${it.code.toString(16).padStart(4, '0')}"
            else -> it.toString()
        }}.joinToString("").run { quotes.first + this + quotes.second }
}
