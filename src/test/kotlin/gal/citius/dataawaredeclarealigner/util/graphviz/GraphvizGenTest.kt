/*
 * Builds DOT text with GraphvizGen from a small graph in which c has two parents. Its decorators
 * give nodes bold HTML labels in boxes, give edges dashed labels and lay the graph out left to
 * right. The tests check the exact DOT lines and that the dot program accepts the single-line and
 * combined forms. They also check that cancelling runGraphvizToSvg returns quickly.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.safeLabel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GraphvizGenTest {
    private val tree = mapOf("root" to listOf("a", "b"), "a" to listOf("c"), "b" to listOf("c"))

    private val gen = GraphvizGen<String, String>(
        roots = { listOf("root") },
        children = { parent, _ -> tree[parent].orEmpty().map { it to "$parent>$it" } },
        decorateNode = { node, _ ->
            this as DotNodeAttrStmt
            label = "<b>${node.uppercase()}</b>".safeLabel(textIsHtml = true)
            shape = DotNodeShape.BOX
        },
        decorateEdge = { _, edge, _, _ ->
            label = edge.safeLabel()
            style = DotEdgeStyle.DASHED
        },
        decorateGraph = { _ ->
            (this as DotRootGraph).rankdir = DotRankDir.LR
            this
        },
    )

    private fun runDot(text: String): Pair<Int, String> {
        val process = ProcessBuilder("dot", "-Tsvg").redirectErrorStream(true).start()
        // Closing stdin lets dot see the end of its input; stderr is merged into the output so
        // dot's errors reach the failure message.
        process.outputStream.use { it.write(text.encodeToByteArray()) }
        val out = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(30, TimeUnit.SECONDS))
        return process.exitValue() to out
    }

    @Test
    fun dotHasNodesEdgesAndAttributes() {
        val dot = gen.dot()
        assertTrue(dot.startsWith("digraph {\n"), dot)
        assertTrue("\trankdir=LR\n" in dot, dot)
        // Ids follow the order in which nodes are reached: root is n0, a is n1, b is n2 and c is
        // n3.
        assertTrue("\tn0 [label=<<b>ROOT</b>>, shape=box]" in dot, dot)
        assertTrue("\tn3 [label=<<b>C</b>>, shape=box]" in dot, dot)
        // c has two parents: one node, two edges
        assertEquals(4, Regex("""(?m)^\tn\d+ \[""").findAll(dot).count(), dot)
        assertTrue("\tn0 -> n1 [label=\"root>a\", style=dashed]" in dot, dot)
        assertTrue("\tn1 -> n3 [label=\"a>c\", style=dashed]" in dot, dot)
        assertTrue("\tn2 -> n3 [label=\"b>c\", style=dashed]" in dot, dot)
    }

    @Test
    fun graphvizAcceptsTheDot() {
        val combined = gen + gen
        for (text in listOf(gen.dot(), gen.dot(singleLine = true), combined.dot())) {
            val (exit, svg) = runDot(text)
            assertEquals(0, exit, "$text\n$svg")
            assertTrue("<svg" in svg && "ROOT" in svg, svg)
        }
        // the combined generator draws both copies, with distinct ids
        assertEquals(8, Regex("""(?m)^\tn\d+ \[""").findAll(combined.dot()).count())
    }

    @Test
    fun cancellingTheRenderStopsDot() {
        // 200 nodes and 600 pseudo-random edges, which dot takes well over a minute to render
        var x = 1L
        // From x = 1 the first values are 48271 % 200 = 71 and 182605794 % 200 = 194, so the first
        // edge is n71 -> n194.
        fun next() = (x * 48271 % 2147483647).also { x = it } % 200
        val dot = "digraph {\n" + (1..600).joinToString("\n") { "n${next()} -> n${next()};" } + "\n}"
        val start = System.nanoTime()
        assertNull(runBlocking { withTimeoutOrNull(1000) { runGraphvizToSvg(dot) } })
        val seconds = (System.nanoTime() - start) / 1e9
        // The timing shows the call itself returned soon after the timeout, rather than after dot
        // finished.
        assertTrue(seconds < 10, "cancelled after 1 s, returned after $seconds s")
    }
}
