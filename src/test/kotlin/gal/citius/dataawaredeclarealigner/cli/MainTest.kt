/*
 * Drives the command-line program end to end and compares what it prints. The run helper parses
 * the arguments, placed after an INFO log level, into a Main that writes to a StringBuilder, and
 * then strips the colored level tags. The tests convert a log between the short and JSON forms and
 * back, and print a demo condition and both parser grammars. They also print and align a model,
 * and write a model as decl text and read it back.
 */
package gal.citius.dataawaredeclarealigner.cli

import com.github.ajalt.clikt.command.parse
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.model.readers.decl.fromDecl
import gal.citius.dataawaredeclarealigner.model.writers.decl.toDecl
import gal.citius.dataawaredeclarealigner.util.graphviz.runGraphvizToSvg
import io.ksmt.KContext
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MainTest {
    /** Runs the program as its command line does and returns what it printed, without level prefixes. */
    private fun run(vararg args: String): String {
        val out = StringBuilder()
        runBlocking { Main(out).parse(listOf("--log-level", "INFO") + args) }
        // Each tag is ESC[digits m, a bracketed word, ESC[0m and a space, so ESC[32m[INFO]ESC[0m
        // done becomes done; trim drops the final newline.
        return out.toString().replace(Regex("\u001B\\[\\d+m\\[\\w+]\u001B\\[0m "), "").trim()
    }

    /**
     * Short form: the trace name, then "|"-separated events, each a name followed by ";key=value"
     * attributes.
     */
    private val trace = "t1|A;x=5;time:timestamp=2024-01-01T00:00:00Z|B;time:timestamp=2024-01-01T00:01:00Z"

    /**
     * x is an integer from 0 to 10, and the Response only activates when A.x is above 5.
     */
    private val model = """
        activity A
        activity B
        bind A: x
        x: integer between 0 and 10
        activityCosts A | 5 | 5 |
        activityCosts B | 5 | 5 |
        Response[A, B] | A.x > 5 | |
    """.trimIndent()

    @Test
    fun logPrintShortAndJsonReadBack() {
        val short = run("log", "-li", trace, "print", "--format", "short")
        assertEquals(
            "t1|A;x=5;time:timestamp=2024-01-01T00:00:00Z;lifecycle:transition=complete" +
                "|B;time:timestamp=2024-01-01T00:01:00Z;lifecycle:transition=complete",
            short,
        )
        val json = run("log", "-li", trace, "print", "--format", "json")
        assertTrue(json.startsWith("[{\"concept:name\":\"t1\"}"), json)
        // Reading the JSON back prints the same short text, so neither form loses data.
        assertEquals(short, run("log", "-lij", json, "print", "--format", "short"))
        // Names, keys and values that hold the short form's separators, or end in a backslash, read back whole
        val specials = """[{"concept:name":"t|1"},{"concept:name":"A;B+C\\","k=y":"v|w","time:timestamp":"2024-01-01T00:00:00Z"}]"""
        val specialsShort = run("log", "-lij", specials, "print", "--format", "short")
        // Each |, ;, +, = and backslash gets a backslash in front, so A;B+C\ becomes A\;B\+C\\.
        assertEquals("t\\|1|A\\;B\\+C\\\\;k\\=y=v\\|w;time:timestamp=2024-01-01T00:00:00Z;lifecycle:transition=complete", specialsShort)
        val back = run("log", "-li", specialsShort, "print", "--format", "json")
        assertTrue("\"concept:name\":\"A;B+C\\\\\"" in back && "\"k=y\":\"v|w\"" in back && "\"t|1\"" in back, back)
    }

    @Test
    fun constraintDemoPrintsSmtLib2() {
        // With --demo, a bare mInt means A's attribute, and > comes out as < with the operands
        // swapped.
        assertEquals("(< 5 <A>.<mInt>)", run("constraint", "--demo", "-c", "mInt > 5", "print", "--format", "smt-lib2"))
        // rendered as the web page does; Graphviz 2.42 refuses a label with "]" right before a tag
        val dot = run("constraint", "--demo", "-c", "A.mInt > 2", "print", "--format", "graphviz")
        assertTrue("<svg" in runBlocking { runGraphvizToSvg(dot) }, dot)
    }

    @Test
    fun constraintParserPrintsDot() {
        val dot = run("constraint-parser")
        assertTrue(dot.startsWith("digraph {") && dot.endsWith("}"), dot.take(200))
        assertTrue("ConstraintsGrammar" in dot)
    }

    @Test
    fun modelPrint() {
        val out = run("model", "-mi", model, "print")
        assertTrue("2 activities and 1 constraints" in out, out)
        assertTrue("A{x=Int[(<= 0 <A>.<x>), (<= <A>.<x> 10)]}" in out, out)
        assertTrue("Response [[A], [B]] | (< 5 <A>.<x>) |" in out, out)
    }

    @Test
    fun modelParserPrintsDot() {
        val dot = run("model-parser")
        assertTrue(dot.startsWith("digraph {") && dot.endsWith("}"), dot.take(200))
        assertTrue("DeclGrammar" in dot)
    }

    @Test
    fun alignShort() {
        val lines = run(
            "align", "-mi", model, "--format", "short",
            "-li", "t1|A;x=3;time:timestamp=2024-01-01T00:00:00Z",
            "-li", "t2|A;x=7;time:timestamp=2024-01-01T00:00:00Z",
        ).lines()
        // t1 fits (one sync move); in t2 changing x is cheaper than removing A or adding B.
        val t1 = lines.single { it.startsWith("[t1] ") }
        val t2 = lines.single { it.startsWith("[t2] ") }
        // x=3 is not above 5, so the Response never activates: A is kept as it is, with no » or →
        // marker.
        assertTrue(t1.startsWith("[t1] A{x=3,") && "»" !in t1 && "→" !in t1, t1)
        // A{x=7→ shows x being changed from 7.
        assertTrue(t2.startsWith("[t2] A{x=7→") && "»" !in t2, t2)
        assertEquals(2, lines.count { it.startsWith("[t") })
    }

    @Test
    fun declWriterReadsBackEqual() {
        // Both readings share one KContext, so the expressions in the two models come from the
        // same context.
        val ctx = KContext()
        // Covers a trace activity with bindings, a custom attribute, float and boolean ranges,
        // costs, and conditions on all three Response slots.
        val text = """
            trace T
            activity A
            activity B
            bind A: x, y, z
            bind B: x
            bind T: tc, tr
            x: integer between 0 and 10
            y: float between 0 and 1.5
            z: boolean
            tc: int | tc >= 1 | 2 | 3
            tr: integer between 1 and 5
            activityCosts A | 2 | 0.5 |
            Response[A, B] | A.x > 5 | T.x < 3 | A.x < T.x |
            Existence2[B] | B.x = 4 |
        """.trimIndent()
        val model = Model.fromDecl(text, ctx)
        val written = model.toDecl()
        assertEquals(model, Model.fromDecl(written, ctx), written)
    }
}
